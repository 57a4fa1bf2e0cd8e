/*
 * Loads a set of strings from a text file in the app's assets, one entry per line after the header
 * line. When no context is given, it returns four fixed names instead.
 */
package de.zalratec.scanner.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class CSVReader {

    Context context;
    String fileName;

    /**
     * Filled by readCSV and never cleared, so repeated calls add to the same set. Equal lines
     * collapse into one entry, but case differences are kept, as with STEFAN and Stefan.
     */
    Set<String> rows = new HashSet<>();

    public CSVReader(Context context, String fileName){
        this.context = context;
        this.fileName = fileName;
    }


    public Set<String> readCSV() throws IOException {

        if(context !=null) {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line = null;
            bufferedReader.readLine();//skip first line
            while ((line = bufferedReader.readLine()) != null) {

                rows.add(line);
            }
            bufferedReader.close();
        }
        else{
            // fixed rows when no context is available
            rows.add("STEFAN");
            rows.add("Stefan");
            rows.add("Travis");
            rows.add("Martin");
        }
        return rows;
    }
}
