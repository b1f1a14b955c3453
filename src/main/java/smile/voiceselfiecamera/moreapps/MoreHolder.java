package smile.voiceselfiecamera.moreapps;

/**
 * One entry of Apis.apps_list. Nothing fills the list yet, so it holds nothing.
 */
public class MoreHolder {
}
