/*
 * Maps each supported region to a two-digit code and the HTTPS base URL of its API. NetworkClient
 * appends service paths to that URL, and all values are fixed when the constants are built.
 */
package pingid.network;

public enum DataCenter {

    NA("NA", "01", "https://api.pingone.com/v1"),
    EU("EU", "02", "https://api.pingone.eu/v1"),
    AU("AU", "03", "https://api.pingone.asia/v1"),
    CA("CA", "04", "https://api.pingone.ca/v1");

    private final String region;
    private final String code;
    private final String baseUrl;

    DataCenter(String region, String code, String baseUrl) {
        this.region = region;
        this.code = code;
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCode() {
        return code;
    }

    public String getRegion() {
        return region;
    }
}
