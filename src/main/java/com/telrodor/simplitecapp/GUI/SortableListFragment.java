/*
 * Adds a loading/result view state on top of BaseListFragment. updateVisibility switches between a
 * progress-and-wait screen and either the list or a no-result text; showing the wait or no-result
 * text hides the sort header. Leaving the loading state shows the footer and clears refreshing and
 * footerBusy, which lets the refresh button accept clicks again. That switch is triggered by
 * page-kind changes, transition start and the InitCallObjects message, while onData and
 * updateResults push items into the adapter. addSortHeader puts a sort-option spinner at the top
 * of the list.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nero.tuneitup.R;

import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.List;

// Base Fragment class for list views with sortable columns.
// Adds list management logic for background processes and header visibility.
public class SortableListFragment extends BaseListFragment {
    /**
     * Sort keys as paired UP and DOWN constants, except MEDIA, which has a single constant.
     */
    public enum SortOrder {
        NAMEUP, NAMEDOWN, AKKUUP, AKKUDOWN,
        CPUUP, CPUDOWN, RAMUP, RAMDOWN,
        EFFICIENCYUP, EFFICIENCYDOWN,
        DATEUP, DATEDOWN, FILESIZEUP, FILESIZEDOWN,
        FILEDATEEUP, FILEDATEDOWN,
        CACHESIZEUP, CACHESIZEDOWN,
        MEMORYSIZEUP, MEMORYSIZEDOWN,
        TOTALSIZEUP, TOTALSIZEDOWN,
        TELNUMBERUP, TELNUMBERDOWN,
        ENTRYCOUNTUP, ENTRYCOUNTDOWN,
        TYPEUP, TYPEDOWN,
        CALLSUP, CALLSDOWN,
        MEDIA,
        COUNTRYUP, COUNTRYDOWN,
        CITYUP, CITYDOWN,
        STREETUP, STREETDOWN
    }
    protected boolean loadOnStart = true;
    /**
     * The header inflated by addSortHeader; it is null until then and replaced on each call.
     */
    protected View sortHeaderView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Cleared after the superclass setup, so updateResults does nothing until a subclass
        // assigns an adapter.
        adapter = null;

        // 'Loading'-Plugin anzeigen
        updateVisibility(true);

        return rootView;
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType kind) {
        // Acts only once the entry animation has finished. The work is posted to the list so it
        // runs on a later pass of the UI thread, and animationFinished is checked again there.
        if (animationFinished) {
            ListView lv = (ListView) rootView.findViewById(R.id.listView_content);
            if (lv != null) {
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        // A paused2 fragment skips the update; shouldRefresh defaults to true, and
                        // a subclass can return false to keep the loading screen.
                        if (paused2 == false) {
                            if (shouldRefresh() == true) {
                                updateVisibility(false);
                            }

                            if (animationFinished) {
                                updateOverheadView();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTransitionStart() {
        if (isBackAllowed()) {
            updateVisibility(false);
        }
    }

    @Override
    public void onData(Object data) {
        // The empty headline skips the overhead view, so this only pushes the current items into
        // the adapter.
        updateResults("", "", 0, 0);
    }

    @Override
    public void onMessage(String message, Object data) {
        // Messages arrive through CallbackForwarder. Unknown strings are ignored, and message must
        // be non-null because equals is called on it.
        if (message.equals("InitCallObjects")) {
            updateVisibility(false);
        } else if (message.equals("ProgressAnimationFinished")) {
            // The count is reset before onDataChanged, so subclasses see zero selected.
            selectedCount = 0;
            onDataChanged();
        } else if (message.equals("ColorAnimationFinished")) {
            // do nothing
        }
        else if (message.equals("AnimationFinished")){
            // Clearing loading here keeps onResume from closing the page when it returns.
            loading = false;
        }
    }

    /**
     * The parameter shadows the loading field. This method changes views plus refreshing and
     * footerBusy, never the loading field itself.
     */
    protected void updateVisibility(boolean loading) {
        if (loading) {
            setNoResultVisible(false);
            setProgressVisible(true);
            setWaitTextVisible(true);
            setListVisible(false);
            setFooterVisible(false);
        } else {
            setProgressVisible(false);
            setWaitTextVisible(false);
            // Null or empty items show the no-result text; the list then stays visible only for a
            // LARGEFILELIST page that is attached.
            if (items != null && items.size() > 0) {
                setNoResultVisible(false);
                setListVisible(true);
            } else {
                setNoResultVisible(true);
                if (isAdded() && pageKind == TileFragmentManager.FragmentType.LARGEFILELIST) {
                    setListVisible(true);
                } else {
                    setListVisible(false);
                }
            }
            // The footer returns and the refresh gates reopen, so BaseListFragment's refresh
            // button accepts the next click.
            setFooterVisible(true);
            refreshing = false;
            footerBusy = false;
        }
    }

    /**
     * The progress bar and wait text use GONE and give up their space, while the list uses
     * INVISIBLE and keeps its layout.
     */
    protected void setProgressVisible(boolean visible) {
        ProgressBar pg = (ProgressBar) rootView.findViewById(R.id.progressBar_progress);
        if (pg != null) {
            if (visible == false) {
                pg.setVisibility(View.GONE);
            } else {
                pg.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setWaitTextVisible(boolean visible) {
        TextView tv = (TextView) rootView.findViewById(R.id.textView_waitText);
        if (tv != null) {
            if (visible == false) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                setHeaderVisible(false);
            }
        }
    }

    protected void setListVisible(boolean visible) {
        ListView lv = (ListView) rootView.findViewById(R.id.listView_content);
        if (lv != null) {
            if (visible) {
                lv.setVisibility(View.VISIBLE);
            } else {
                lv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * When hidden, the footer is removed from the layout, but its bottom shadow only goes
     * INVISIBLE.
     */
    protected void setFooterVisible(boolean visible) {
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.relLayout_footer);
        if (rl != null) {
            if (visible) {
                rl.setVisibility(View.VISIBLE);
            } else {
                rl.setVisibility(View.GONE);
            }
        }

        ImageView iv = (ImageView) rootView.findViewById(R.id.imageView_bottom_shadow);
        if (iv != null) {
            if (visible) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void setNoResultVisible(boolean visible) {
        TextView tv = (TextView) rootView.findViewById(R.id.textView_noResultText);
        if (tv != null) {
            if (visible) {
                tv.setVisibility(View.VISIBLE);
                setHeaderVisible(false);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * sid must be a string resource id.
     */
    protected void setNoResultText(int sid) {
        TextView tv = (TextView) rootView.findViewById(R.id.textView_noResultText);
        if (tv != null) {
            tv.setText(rootView.getResources().getString(sid));
        }
    }

    protected void centerNoResultText() {
        TextView tv = (TextView) rootView.findViewById(R.id.textView_noResultText);
        if (tv != null) {
            // Assumes RelativeLayout params. The CENTER_IN_PARENT rule stays on the view, since
            // nothing here removes it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            tv.setLayoutParams(lp);
        }
    }

    /**
     * Counts selected items unless both flags are true. For example, 5 items with 2 visible,
     * byPass true and byDetail false give 2; both true gives 5 without looking at the flags. With
     * both true and no items, the previous count is kept, and onDataChanged runs in every case.
     */
    protected void updateSelectedCount(boolean byPass, boolean byDetail) {
        if (!byPass || !byDetail) {
            selectedCount = 0;
            ArrayList<ItemData> sub_items = new ArrayList<ItemData>();
            if (items != null && items.size() > 0) {
                sub_items.addAll(items);
                for (ItemData item : sub_items) {
                    if (item.getVisible()) {
                        selectedCount++;
                    }
                }
                sub_items.clear();
            }
        }
        else if (byPass && byDetail) {
            if (items != null && items.size() > 0) {
                selectedCount = items.size();
            }
        }

        onDataChanged();
    }

    /**
     * Hook called after selectedCount changes; empty by default.
     */
    protected void onDataChanged() {

    }

    protected boolean shouldRefresh() {
        return true;
    }

    /**
     * resourceId -1 means no header. The large-file layout id selects its own header, and any
     * other id falls back to the standard sort header. The header is added to the ListView before
     * the spinner inside it is configured.
     */
    protected void addSortHeader(int resourceId, List<String> sortOptions, int position, AdapterView.OnItemSelectedListener selectionListener) {
        Activity a = getActivity();
        if (resourceId != -1 && a != null) {
            ListView lv = (ListView) rootView.findViewById(R.id.listView_content);
            if (lv != null) {
                LayoutInflater inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                if (resourceId == R.layout.listview_sortheader_largefile) {
                    sortHeaderView = inflater.inflate(R.layout.listview_sortheader_largefile, null);
                }else {
                    sortHeaderView = inflater.inflate(R.layout.listview_sortheader, null);
                }
                lv.addHeaderView(sortHeaderView);

                setupSortSpinner(sortOptions, position, selectionListener);
            }
        }
    }

    protected void setHeaderVisible(boolean visible) {
        ListView lv = (ListView) rootView.findViewById(R.id.listView_content);
        if (lv != null) {
            // The header root is looked up through the ListView because the sort header lives
            // inside it as a header view.
            RelativeLayout rl = (RelativeLayout) lv.findViewById(R.id.relLayout_header_root);
            if (rl != null) {
                if (visible) {
                    rl.setVisibility(View.VISIBLE);
                } else {
                    rl.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void updateResults(String headLine, String resultText, int boost, int count) {
        // A null or empty headLine leaves the overhead view alone; otherwise the result is shown
        // with progress at 100.
        if (headLine != null && !headLine.isEmpty() && overheadView != null) {
            overheadView.setResult(headLine, resultText, boost, count);
            overheadView.setProgress(100.0);
        }

        if (adapter != null && items != null && items.size() >= 0) {
            adapter.setItems(items);

            adapter.reset();

            adapter.update(items);

            // notifyDataSetChanged comes last, so the ListView redraws only after the adapter has
            // been given, reset and updated with the items.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the spinner from sortOptions using platform spinner layouts; position picks the option
     * shown first.
     */
    private void setupSortSpinner(List<String> sortOptions, int position, AdapterView.OnItemSelectedListener selectionListener) {
        Activity a = getActivity();
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_list_sortvalues);
        if (spinner != null && a != null) {
            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, sortOptions);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(position);
            spinner.setOnItemSelectedListener(selectionListener);
        }
    }
}
