/*
 * Holds one leftover entry as a size plus header, message and footer strings, each with a plain
 * getter and setter. The fields start at 0 and empty strings, so an unset field never reads as
 * null unless a setter stores null.
 */
package com.telrodor.simplitecapp;

public class LeftOverInfo {

    private int size = 0;
    private String header = "";
    private String message = "";
    private String footer = "";

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
