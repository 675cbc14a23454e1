/*
 * Pairs a BaseFragment with a title string, held in two public mutable fields.
 */
package com.melvovio.app.utils.classes;

import com.melvovio.app.BaseFragment;

public class FragmentWithTitle {

	public BaseFragment fr;
	public String title;

	public FragmentWithTitle(BaseFragment fr, String title) {
		this.fr = fr;
		this.title = title;
	}
}
