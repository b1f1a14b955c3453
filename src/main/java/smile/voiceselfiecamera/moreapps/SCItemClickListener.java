/*
 * Callback contract through which implementers receive a URL string from onSCItemClick.
 */
package smile.voiceselfiecamera.moreapps;

public interface SCItemClickListener {
    void onSCItemClick(String url);
}
