/*
 * Holds the four text fields of one mount entry, each starting as an empty string.
 */
package telrodor.com.storage;

public class MountInfo {
    public String device = "";
    public String mountPoint = "";
    public String fsType = "";
    public String options = "";
}
