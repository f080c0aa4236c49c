package ru.a350_350.mtaxiya;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The app's files, all under filePath: gpsData/, logs/, gpsXml/ and logXml/. Files are named by
 * the time in milliseconds they were made.
 */
public class MyFileManager {

    public static String filePath;

    /**
     * The log level. Above 0 writeLog puts its lines into logs/. Service message 201 sets it.
     */
    public static int TypeLog = 0;

    /**
     * The paths of the files in dir, oldest first. Empty when dir doesn't exist.
     */
    public static ArrayList<String> getFiles(String dir) {

        ArrayList<String> sFiles = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files == null) return sFiles;
        for (File file : files) {
            sFiles.add(file.getPath());
        }
        // Millisecond names all have the same length, so they sort by time.
        Collections.sort(sFiles);
        return sFiles;
    }

    public static String readLine(String file) {

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static String readAll(String file) {

        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                text.append(buffer, 0, n);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return text.toString();
    }

    public static void write(String file, String text, boolean append) {

        new File(file).getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void delete(String file) {
        new File(file).delete();
    }

    public static String getFileNameMs(String dir) {
        return filePath + "/" + dir + "/" + new Date().getTime();
    }

    public static String getFileName(String file) {
        return new File(file).getName();
    }

    /**
     * Adds a line to the log upload when the log level is above 0.
     */
    public static void writeLog(String text) {
        if (TypeLog > 0) {
            write(getFileNameMs("logs"), text + "\n", true);
        }
    }
}
