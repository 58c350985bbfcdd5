/*
 * Contract a host fulfils for its fragments: updating the header's icon, title, page type and
 * overlay, toggling loading, showing a result message, asking for permissions, and signalling
 * resume and finish.
 */
package com.telrodor.simplitecapp.GUI;

import android.widget.ImageView;

public interface FragmentHost {
    void setIcon(ImageView icon, int iconId);

	void setTitle(String label);

	void setTitleAndType(String title, TileFragmentManager.FragmentType type);

	void setOverlay(OverheadActionView.Status overlay);

	void setLoading(boolean loading);

    void setListType(TileFragmentManager.FragmentType type);

	void onReset();

	void showMessage(boolean animated, final String text, final String resultText, final String buttonText);

	boolean requestPermissions(String[] permission, boolean requireAll);

	void onResumeHost();

	void onFinishHost();
}
