package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that pages article lists; a list inside it hides the app bar's search text. */
public class PagerHostFragment extends Fragment {
}
