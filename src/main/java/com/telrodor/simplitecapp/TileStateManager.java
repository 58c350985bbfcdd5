/*
 * Keeps a TileState for every FragmentType and derives one status message and one overall state
 * from them. updateTile records the new state, folds the browser, call and GPS list states into
 * the privacy cleaner entries, then lets the storage cleaner and system booster states overwrite
 * the message. Bad and normal counters decide whether a tile-specific string or a generic
 * multi-issue string wins. The overall state is recomputed only after setTileContainer has
 * supplied a container whose canAct() returns false. The class also holds icon, background,
 * selected and highlighted values for display.
 */
package com.telrodor.simplitecapp;

import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.ABSTRACTBROWSERLIST;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.CALLLIST;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.GPSDATALIST;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.PRIVACYCLEANERLIST;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.PRIVACYCLEANERTILE;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.STORAGECLEANERTILE;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE;
import static com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType.TILECONTAINER;

import android.graphics.Bitmap;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;

import java.util.HashMap;

public class TileStateManager {
    /**
     * The constructor fills this map with every FragmentType, so gets on those keys do not return
     * null.
     */
    private final HashMap<FragmentType, TileState> tileStates = new HashMap<>();

    private TileState overallState = TileState.GOOD;
    private String message = "";

    private TileFragmentManager tileContainer = null;

    private Bitmap icon = null;
    private Bitmap background = null;
    private boolean selected = false;
    private boolean highlighted = false;

    public TileStateManager() {
        for(FragmentType fType : FragmentType.values()) {
            tileStates.put(fType, TileState.GOOD);
        }

        // This call needs TelrodorApp.getApplicationInstance() to be ready, because updateTile
        // reads string resources. No container is set yet, so overallState stays GOOD here.
        updateTile(TILECONTAINER, TileState.GOOD);
    }

    public void setTileContainer(TileFragmentManager tileContainer) {
        this.tileContainer = tileContainer;
    }

    public void updateTile(FragmentType fType, TileState state) {
        int badCounter = 0;
        int normalCounter = 0;

        // The new state is stored first so the checks below see it.
        setTileState(fType, state);

        String stateMessage = TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state10);

        // Handle subLists
        if (tileStates.get(ABSTRACTBROWSERLIST) == TileState.BAD) {
            // These branches are exclusive in priority order: only a BAD browser list, then a
            // NORMAL call list, then a NORMAL GPS list count. Any other mix, such as a BAD call
            // list, falls to the else and forces both privacy entries to GOOD, overriding a state
            // passed directly for PRIVACYCLEANERTILE.
            stateMessage = getStateMessage(PRIVACYCLEANERTILE, TileState.BAD);

            tileStates.put(PRIVACYCLEANERLIST, TileState.BAD);
            tileStates.put(PRIVACYCLEANERTILE, TileState.BAD);

            badCounter++;
        } else if (tileStates.get(CALLLIST) == TileState.NORMAL) {
            stateMessage = getStateMessage(PRIVACYCLEANERTILE, TileState.NORMAL);

            tileStates.put(PRIVACYCLEANERLIST, TileState.NORMAL);
            tileStates.put(PRIVACYCLEANERTILE, TileState.NORMAL);

            normalCounter++;
        } else if (tileStates.get(GPSDATALIST) == TileState.NORMAL) {
            stateMessage = getStateMessage(PRIVACYCLEANERTILE, TileState.NORMAL);

            tileStates.put(PRIVACYCLEANERLIST, TileState.NORMAL);
            tileStates.put(PRIVACYCLEANERTILE, TileState.NORMAL);

            normalCounter++;
        } else {
            tileStates.put(PRIVACYCLEANERLIST, TileState.GOOD);
            tileStates.put(PRIVACYCLEANERTILE, TileState.GOOD);
        }

        // Handle specialized Tiles

        if (tileStates.get(STORAGECLEANERTILE) == TileState.BAD) {
            // BAD outranks any normal message already chosen. If the privacy tile was already bad,
            // the generic overhead_state12 replaces the specific message.
            stateMessage = ((badCounter != 0) ? TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state12) : (getStateMessage(STORAGECLEANERTILE, TileState.BAD)));
            badCounter++;
        } else if (tileStates.get(STORAGECLEANERTILE) == TileState.NORMAL) {
            // A NORMAL state changes the message only when nothing bad was seen. The first issue
            // gets its own string; a second gives overhead_state11. For example, a NORMAL call
            // list followed by a NORMAL storage tile ends with overhead_state11.
            if (normalCounter == 0 && badCounter == 0) {
                stateMessage = getStateMessage(STORAGECLEANERTILE, TileState.NORMAL);
            } else if (badCounter == 0) {
                stateMessage = TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state11);
            }

            normalCounter++;
        }


        // This applies the same rules as the storage tile. For example, a BAD storage tile makes
        // badCounter 1, so a BAD booster then sets overhead_state12 and raises it to 2.
        if (tileStates.get(SYSTEMBOOSTERTILE) == TileState.BAD) {
            stateMessage = ((badCounter != 0) ? TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state12) : (getStateMessage(SYSTEMBOOSTERTILE, TileState.BAD)));
            badCounter++;
        } else if (tileStates.get(SYSTEMBOOSTERTILE) == TileState.NORMAL) {
            if (normalCounter == 0 && badCounter == 0) {
                stateMessage = getStateMessage(SYSTEMBOOSTERTILE, TileState.NORMAL);
            } else if (badCounter == 0) {
                stateMessage = TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state11);
            }
            normalCounter++;
        }

        message = stateMessage;

        // This runs after the message is set. It can change overallState but never the message.
        updateOverallState();
    }

    public void setTileState(FragmentType fType, TileState state) {
        tileStates.put(fType, state);
    }

    /**
     * The fallback covers keys that were never stored. The constructor normally fills every key.
     */
    public TileState getTileState(FragmentType fType) {
        if (tileStates.containsKey(fType)) {
            return tileStates.get(fType);
        } else {
            return TileState.GOOD;
        }
    }

    public TileState getOverallState() {
        return overallState;
    }

    public String getMessage() {
        return message;
    }

    private void updateOverallState() {
        TileState tileState = TileState.GOOD;

        // Without a container, or when canAct() is true, the last overallState is kept unchanged.
        if (this.tileContainer != null && (!this.tileContainer.canAct())) {
            if (tileStates.get(SYSTEMBOOSTERTILE) == TileState.BAD || tileStates.get(PRIVACYCLEANERTILE) == TileState.BAD || tileStates.get(STORAGECLEANERTILE) == TileState.BAD) {
                // Any BAD among the three main tiles makes the result BAD. Otherwise any NORMAL
                // makes it NORMAL.
                tileState = TileState.BAD;
            } else if (tileStates.get(SYSTEMBOOSTERTILE) == TileState.NORMAL || tileStates.get(PRIVACYCLEANERTILE) == TileState.NORMAL || tileStates.get(STORAGECLEANERTILE) == TileState.NORMAL) {
                tileState = TileState.NORMAL;
            }

            overallState = tileState;

            // The result is also written into the TILECONTAINER entry, so
            // getTileState(TILECONTAINER) matches getOverallState.
            setTileState(TILECONTAINER, overallState);
        }
    }

    /**
     * Only the three main tile types map to strings, and any state other than NORMAL picks the bad
     * string. Other types return an empty string.
     */
    private String getStateMessage(FragmentType fType, TileState state) {
        String message = "";

        switch (fType) {
            case SYSTEMBOOSTERTILE:
                message = (state == TileState.NORMAL) ? TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state2) : TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state3);
                break;
            case STORAGECLEANERTILE:
                message = (state == TileState.NORMAL) ? TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state5) : TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state6);
                break;
            case PRIVACYCLEANERTILE:
                message = (state == TileState.NORMAL) ? TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state8) : TelrodorApp.getApplicationInstance().getResources().getString(R.string.overhead_state9);
                break;
            default:
                break;
        }

        return message;
    }

    /**
     * The bitmap reference is stored as given, with no copy.
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public Bitmap getBackground() {
        return this.background;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHighlighted(boolean isHighlighted) {
        this.highlighted = isHighlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
