/*
 * Lets Gson read any JSON value into a GsonString holding that value's JSON text, and write a
 * GsonString back as a JSON string primitive, or as JSON null when it holds no text.
 */
package com.solnevel.framework.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonStringTypeAdapter implements JsonDeserializer<GsonString>, JsonSerializer<GsonString> {

	@Override
	public GsonString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		GsonString GsonString = new GsonString();
		// toString yields JSON text, so a string input such as "abc" is stored together with its
		// quote characters.
		GsonString.setString(json.toString());
		return GsonString;
	}

	@Override
	public JsonElement serialize(GsonString src, Type typeOfSrc, JsonSerializationContext context) {
		String string = src.toString();
		return string == null ? JsonNull.INSTANCE : new JsonPrimitive(string);
	}

}
