package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that shows article lists as tabs; a list inside it leaves the toolbar and title to it. */
public class TabHostFragment extends Fragment {
}
