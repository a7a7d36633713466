package util;

import com.google.gson.Gson;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.ListProductResponse;
import com.teltatro.alley.data.ProductResponse;

import json.StringJsonReader;
import reader.JsonStringReader;

/**
 * Reads product bodies from a reader over them: a product detail body (JsonStringReader) into a
 * ProductResponse, a product list body (StringJsonReader) into a ListProductResponse. The body
 * itself comes along as callers pass it; the reader is what is read.
 */
public class JsonProductParser {

    private final ProductResponse response;

    private JsonProductParser(ProductResponse response) {
        this.response = response;
    }

    public static JsonProductParser parse(JsonStringReader reader, String json) {
        return new JsonProductParser(new Gson().<ProductResponse>fromJson(reader, ProductResponse.class));
    }

    public static JsonProductParser create(JsonStringReader reader, String json) {
        return parse(reader, json);
    }

    public static BaseResponse parse(StringJsonReader reader, String json) {
        return new Gson().<ListProductResponse>fromJson(reader, ListProductResponse.class);
    }

    public ProductResponse parse() {
        return response;
    }

    public ProductResponse getProductList() {
        return response;
    }

    public ProductResponse getData() {
        return response;
    }

    public ProductResponse getResult() {
        return response;
    }
}
