/*
 * Groups file extensions into categories and pairs alternative app store package names with
 * deep-link URL templates. Everything is static constant data with no logic, so code elsewhere
 * uses it through membership checks and index lookups.
 */
package com.telrodor.simplitecapp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists of file extensions by category, plus alternative app store packages and their URL templates.
 */
public class FileTypes {

    /**
     * Matching with contains uses String.equals, so case matters: only the listed spellings such
     * as "Mp3" and "MP3" match, and "m4v" matches both this list and the video list.
     */
    public static final ArrayList<String> audioExtensions = new ArrayList<>(Arrays.asList(
            "mp3", "wav", "ogg", "oga", "wma", "Mp3", "MP3", "aac", "m4v"));

    public static final ArrayList<String> videoExtensions = new ArrayList<>(Arrays.asList(
            "mp4", "flv", "avi", "mpeg", "mpg", "mov", "mkv", "swf", "fla", "3gp", "wmv", "m4v"));

    /**
     * Some entries here ("log", "log.1", "tmp", "temp") also appear in tempExtensions, so one
     * extension can fall into two categories.
     */
    public static final ArrayList<String> documentExtensions = new ArrayList<>(Arrays.asList(
            "doc", "docx", "txt", "pdf", "rtf", "xml", "xls", "htm", "html", "log", "log.1", "tmp", "temp"));

    public static final ArrayList<String> imageExtensions = new ArrayList<>(Arrays.asList(
            "psd", "tif", "jpg", "jpeg", "gif", "bmp", "png", "cr2", "raw"));

    /**
     * The final modifier fixes only the list reference, so add or remove calls on these lists
     * still change the shared contents.
     */
    public static final ArrayList<String> tempExtensions = new ArrayList<>(Arrays.asList(
            "log", "log.1", "tmp", "temp", "exo"));

    public static final ArrayList<String> folderNames = new ArrayList<>(Arrays.asList(
            "folder"));

    public static final String[] storePackages = {
            "com.amazon.venezia",
            "com.yandex.store",
            "com.sec.android.app.samsungapps"
    };

    public static final String[] storeUrlTemplates = {
            "amzn://apps/android/?p=%1$s",
            "yastore://details?id=%1$s",
            "samsungapps://ProductDetail/%1$s"
    };
}
