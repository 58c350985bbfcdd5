/*
 * No-argument click callback; BaseListFragment hands one to the footer ButtonView.
 */
package com.telrodor.simplitecapp.GUI;

public interface ButtonClickListener {
	void onClick();
}
