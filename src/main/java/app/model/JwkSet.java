/*
 * Builds a key set in two levels: JwkSet.Builder takes the list of keys and each Key comes from
 * its own Key.Builder of seven strings. Each build() passes the builder's values to a private
 * constructor, and the built objects expose them as public final fields. The list is stored as
 * given, so whoever holds it can still change the set's contents.
 */
package app.model;

import java.util.List;

/**
 * The public keys an OpenID provider signs its ID tokens with (a JSON Web Key set).
 */
public class JwkSet {

    /**
     * Null if keys was never called on the builder.
     */
    public final List<Key> keys;

    private JwkSet(List<Key> keys) {
        this.keys = keys;
    }

    public static class Builder {
        private List<Key> keys;

        public Builder keys(List<Key> keys) {
            this.keys = keys;
            return this;
        }

        /**
         * Each call makes a new JwkSet over the same list, so sets built from one builder share
         * it.
         */
        public JwkSet build() {
            return new JwkSet(keys);
        }
    }

    /**
     * One elliptic-curve key: its type, algorithm, use, id, curve and point (x, y).
     */
    public static class Key {
        public final String keyType, algorithm, use, keyId, curve, x, y;

        /**
         * Values are taken at build time; setting the builder afterwards does not change this key.
         */
        private Key(Builder b) {
            keyType = b.keyType;
            algorithm = b.algorithm;
            use = b.use;
            keyId = b.keyId;
            curve = b.curve;
            x = b.x;
            y = b.y;
        }

        public static class Builder {
            private String keyType, algorithm, use, keyId, curve, x, y;

            public Builder keyType(String keyType) {
                this.keyType = keyType;
                return this;
            }

            public Builder algorithm(String algorithm) {
                this.algorithm = algorithm;
                return this;
            }

            public Builder use(String use) {
                this.use = use;
                return this;
            }

            public Builder keyId(String keyId) {
                this.keyId = keyId;
                return this;
            }

            public Builder curve(String curve) {
                this.curve = curve;
                return this;
            }

            public Builder x(String x) {
                this.x = x;
                return this;
            }

            public Builder y(String y) {
                this.y = y;
                return this;
            }

            /**
             * Fields never set stay null; nothing is checked here.
             */
            public Key build() {
                return new Key(this);
            }
        }
    }
}
