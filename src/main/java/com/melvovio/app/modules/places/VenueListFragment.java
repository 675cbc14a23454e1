/*
 * An empty subclass of BaseListFragment that adds no behaviour.
 */
package com.melvovio.app.modules.places;

import com.melvovio.app.BaseListFragment;

public class VenueListFragment extends BaseListFragment {
}
