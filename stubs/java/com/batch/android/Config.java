/*
 * Stand-in for the Batch push SDK's Config (its API key), which no registry serves here.
 */
package com.batch.android;

public final class Config {
    private final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public String toString() {
        return "Config{apiKey=" + apiKey + "}";
    }
}
