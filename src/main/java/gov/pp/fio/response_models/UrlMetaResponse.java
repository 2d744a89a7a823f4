package gov.pp.fio.response_models;

/**
 * One entry of the page-metadata service's answer: the page and its description and keywords.
 */
public class UrlMetaResponse {

    private String url;
    private String description;
    private String keywords;

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getKeywords() {
        return keywords;
    }
}
