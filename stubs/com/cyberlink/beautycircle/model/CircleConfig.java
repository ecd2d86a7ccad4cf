// Stand-in for the social (beauty circle) SDK CircleConfig (not rebuilt): the service's settings handed over at start, as plain data.
package com.cyberlink.beautycircle.model;

public final class CircleConfig {
    public final String downloadFolder;
    public final String domain;
    public final String circleDomain;
    public final String apiVersion;
    public final String appVersion;
    public final String buildVersion;

    CircleConfig(Builder b) {
        downloadFolder = b.downloadFolder;
        domain = b.domain;
        circleDomain = b.circleDomain;
        apiVersion = b.apiVersion;
        appVersion = b.appVersion;
        buildVersion = b.buildVersion;
    }

    public static final class Builder {
        String downloadFolder;
        String domain;
        String circleDomain;
        String apiVersion;
        String appVersion;
        String buildVersion;

        public Builder downloadFolder(String value) {
            downloadFolder = value;
            return this;
        }

        public Builder domain(String value) {
            domain = value;
            return this;
        }

        public Builder circleDomain(String value) {
            circleDomain = value;
            return this;
        }

        public Builder apiVersion(String value) {
            apiVersion = value;
            return this;
        }

        public Builder appVersion(String value) {
            appVersion = value;
            return this;
        }

        public Builder buildVersion(String value) {
            buildVersion = value;
            return this;
        }

        public CircleConfig build() {
            return new CircleConfig(this);
        }
    }
}
