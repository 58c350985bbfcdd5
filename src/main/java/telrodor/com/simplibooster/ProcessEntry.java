/*
 * Mutable holder for a process name with an int size and count; the no-arg constructor leaves name
 * empty and both ints zero.
 */
package telrodor.com.simplibooster;

public class ProcessEntry {

    private int count = 0;

    private String name = "";

    private int size = 0;

    public ProcessEntry() {
    }

    /**
     * count stays zero here.
     */
    public ProcessEntry(String name, int size) {

        this.name = name;

        this.size = size;
    }

    public int getCount() {

        return count;
    }

    public void setCount(int value) {

        count = value;
    }

    public String getName() {

        return name;
    }

    public void setName(String value) {

        name = value;
    }

    public int getSize() {

        return size;
    }

    public void setSize(int value) {

        size = value;
    }
}
