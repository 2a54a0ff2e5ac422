/*
 * Lets Gson convert Editable rich text to and from a plain JSON string. It delegates both
 * directions to UtilParser, passing the Context given at construction.
 */
package com.entity;

import android.content.Context;
import android.text.Editable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.util.UtilParser;

import java.lang.reflect.Type;

public class BuilderTypeAdapter implements JsonDeserializer<Editable>, JsonSerializer<Editable> {
	/**
	 * Held for the adapter's lifetime and passed to every parse and build call, so the adapter
	 * must not outlive the Context it was given.
	 */
	private Context mContext;
	
	public BuilderTypeAdapter(Context context) {
		mContext = context;
	}
	
	@Override
    public Editable deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {

        // getAsString reads the element's text, so the JSON value is expected to be a primitive
        // such as a string. That text is turned into an Editable by bornSpan.
        return UtilParser.bornSpan(json.getAsString(), mContext);
    }

    @Override
    public JsonElement serialize(Editable src, Type typeOfSrc,
            JsonSerializationContext context) {
        // Writes the Editable back out as a single JSON string primitive built by bornString, the
        // reverse of deserialize.
        return new JsonPrimitive(UtilParser.bornString(src, mContext));
    }
}
