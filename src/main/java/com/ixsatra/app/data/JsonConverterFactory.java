package com.ixsatra.app.data;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Returns the JSONObject converter for every declared response type, whatever the interface method
 * says it returns.
 */
public class JsonConverterFactory extends Converter.Factory {

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(
      Type type, Annotation[] annotations, Retrofit retrofit) {
    return JsonObjectConverter.instance;
  }

  static final class JsonObjectConverter implements Converter<ResponseBody, JSONObject> {
    static final JsonObjectConverter instance = new JsonObjectConverter();

    @Override
    public JSONObject convert(ResponseBody value) throws IOException {
      try {
        // string() reads the whole body into memory.
        return new JSONObject(value.string());
      } catch (JSONException e) {
        // Parse errors are rethrown as IOException, the only checked exception convert may throw.
        throw new IOException("Failed to parse JSON", e);
      }
    }
  }
}
