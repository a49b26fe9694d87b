package tw.com.gartavan.app.scss12.schapp.pub;

import org.json.JSONArray;

import app.core.RefreshListener;

/**
 * The function tags that the screens put into R.id.modeltabLayout: a TabFragment whose tabs are
 * {"tagName": ...} objects and whose taps go to the host's RefreshListener (onRefresh, which
 * reaches the name the screen overrides).
 */
public class FunctionTag extends TabFragment {

    public static FunctionTag newInstance(JSONArray tags, int selectedIndex) {
        return newInstance(tags, selectedIndex, tags.length());
    }

    public static FunctionTag newInstance(JSONArray tags, int selectedIndex, int visibleCount) {
        String[] tabs = new String[tags.length()];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = String.valueOf(tags.opt(i));
        }
        FunctionTag fragment = new FunctionTag();
        fragment.setArguments(arguments(tabs, selectedIndex, visibleCount, DEFAULT_TEXT_SIZE));
        return fragment;
    }

    @Override
    protected void notifyHost(int position) {
        if (getActivity() instanceof RefreshListener) {
            ((RefreshListener) getActivity()).onRefresh(position);
        } else {
            super.notifyHost(position);
        }
    }
}
