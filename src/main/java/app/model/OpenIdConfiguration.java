/*
 * Holds a provider's discovery values in one object built through a nested Builder. Each setter
 * stores its value and returns the builder, so calls can be chained before build(). build() hands
 * the builder to a private constructor, which copies the current values into public final fields.
 * The three lists are kept as the same objects the builder was given. No field is required or
 * checked, so any value never set is null.
 */
package app.model;

import java.util.List;

/**
 * An OpenID provider's discovery document: where to sign in, get tokens and fetch the keys, and
 * what it supports.
 */
public class OpenIdConfiguration {

    /**
     * The four endpoint and name fields are plain strings, not parsed or checked as URLs.
     */
    public final String issuer, authorizationEndpoint, tokenEndpoint, jwksUri;
    public final List<String> responseTypesSupported, subjectTypesSupported,
            idTokenSigningAlgValuesSupported;

    /**
     * Reads the builder once; later setter calls on that builder do not change this object.
     */
    private OpenIdConfiguration(Builder b) {
        issuer = b.issuer;
        authorizationEndpoint = b.authorizationEndpoint;
        tokenEndpoint = b.tokenEndpoint;
        jwksUri = b.jwksUri;
        responseTypesSupported = b.responseTypesSupported;
        subjectTypesSupported = b.subjectTypesSupported;
        idTokenSigningAlgValuesSupported = b.idTokenSigningAlgValuesSupported;
    }

    /**
     * Setters may be called in any order and more than once; the last value wins.
     */
    public static class Builder {
        private String issuer, authorizationEndpoint, tokenEndpoint, jwksUri;
        private List<String> responseTypesSupported, subjectTypesSupported,
                idTokenSigningAlgValuesSupported;

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder authorizationEndpoint(String authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        public Builder tokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        public Builder jwksUri(String jwksUri) {
            this.jwksUri = jwksUri;
            return this;
        }

        /**
         * The list itself is kept, so changes made to it later show in every object built from
         * this builder.
         */
        public Builder responseTypesSupported(List<String> responseTypesSupported) {
            this.responseTypesSupported = responseTypesSupported;
            return this;
        }

        public Builder subjectTypesSupported(List<String> subjectTypesSupported) {
            this.subjectTypesSupported = subjectTypesSupported;
            return this;
        }

        public Builder idTokenSigningAlgValuesSupported(List<String> idTokenSigningAlgValuesSupported) {
            this.idTokenSigningAlgValuesSupported = idTokenSigningAlgValuesSupported;
            return this;
        }

        /**
         * Each call returns a new object, so one builder can make several configurations.
         */
        public OpenIdConfiguration build() {
            return new OpenIdConfiguration(this);
        }
    }
}
