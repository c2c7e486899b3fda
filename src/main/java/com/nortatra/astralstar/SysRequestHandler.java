package com.nortatra.astralstar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

public class SysRequestHandler {

    // Method to send POST request to a server
    public static String sendPost(String urlString, JSONObject params) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Write the parameters to the request
            try (OutputStream os = urlConnection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                writer.write(encodeParams(params));
                writer.flush(); // Make sure everything is flushed
            }

            // Handle the response
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
                // Return the response as a string
                return response.toString();
            } else {
                // If response code is not HTTP_OK, handle accordingly
                return null;
            }

        } finally {
            urlConnection.disconnect(); // Always disconnect
        }
    }

    // Encode JSONObject to request parameters format (key=value&key2=value2)
    private static String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> keys = params.keys();  // Get all the keys from the JSONObject
        while (keys.hasNext()) {
            String key = keys.next();  // Get the key (variable name)
            Object value = params.get(key);  // Get the value associated with the key

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            // Encode key and value pair using UTF-8
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }
}
