/*
 * Stand-in for Google Play services' AutocompleteFilter (the real one lives in the Play services
 * app on a phone), written for running this app under Robolectric. It only remembers the country.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    final String country;

    AutocompleteFilter(String country) {
        this.country = country;
    }

    /**
     * Only setCountry exists here, while the real builder also has setTypeFilter.
     */
    public static class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
