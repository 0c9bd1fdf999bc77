package pelrobex.com.docbao24h.Model;

public class Article {
    public String title;
    public String summary;
    public String nextpage;
    public String thumb;
    public String id;
    public String source;
    /**
     * Null until fetched; ViewDetail fills it after the first download.
     */
    public String content;    // Content is loaded from the article url directly
}
