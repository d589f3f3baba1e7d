package com.dravibex.iwop.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArrayParser<T> {

    public interface JsonObjectParseIt<T> {
        T parseJsonObject(JSONObject jb);
    }

    private final JSONArray mArray;

    public JsonArrayParser(JSONArray array) {
        mArray = array;
    }

    /**
     * Each object of the array through the parser, in order. A null array gives an empty list;
     * items that are not objects are skipped. The list's type is the parser's, so
     * {@code new JsonArrayParser<>(array).parseToObjects(parserOfX)} gives a List of X.
     */
    public <R extends T> List<R> parseToObjects(JsonObjectParseIt<R> parser) {
        List<R> list = new ArrayList<>();
        if (mArray == null) {
            return list;
        }
        for (int i = 0; i < mArray.length(); i++) {
            JSONObject jb = mArray.optJSONObject(i);
            if (jb != null) {
                list.add(parser.parseJsonObject(jb));
            }
        }
        return list;
    }
}
