/*
 * Parses a JSON string, read either from app assets or from a file, into the type given by a
 * TypeToken, using Gson with the lowercase-with-underscores field naming policy. Both methods
 * build a fresh Gson on each call and differ only in where the text comes from.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import uk.co.lanbetro.gpstour.utils.AssetReader;
import uk.co.lanbetro.gpstour.utils.FileReader;

public class JsonConfigReader<T> {

    public T generateConfigFromAssets(Context context, String assetsPath, TypeToken token) {
        String jsonIn = AssetReader.readFile(context, assetsPath);
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Gson returns null for an empty string and throws JsonSyntaxException for malformed text;
        // the result is cast to T unchecked.
        T item = gson.fromJson(jsonIn, token.getType());
        return item;
    }

    public T generateConfigFromFilesystem(File file, TypeToken token) {
        String jsonIn = FileReader.INSTANCE.readFile(file);
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        T item = gson.fromJson(jsonIn, token.getType());
        return item;
    }
}
