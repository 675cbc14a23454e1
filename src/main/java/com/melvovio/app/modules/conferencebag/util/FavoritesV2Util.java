/*
 * Adds a toggle cell to an item's detail screen that puts the item into, or takes it out of, the
 * favourites module. A click first makes sure an email address is stored, opening EmailDialog with
 * this object as listener when none is. Only then does it toggle the favourite through
 * FavoriteV2DBHelper, start a favourites sync and refresh the cell text.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;
import com.melvovio.globalequityorganization5855.R;

public class FavoritesV2Util implements View.OnClickListener, EmailDialog.EmailDialogListener{

	/**
	 * Static, so the title resolved for the first instance's event is reused by all later
	 * instances, whatever event their item belongs to.
	 */
	private static String moduleName;
	private TCObject item;
	private String table;
	private Context context;
	private Fragment fragment;
	private Cell cell;
	
	public FavoritesV2Util(Fragment fragment, TCObject item, String table) {
		this.fragment = fragment;
		this.item = item;
		this.table = table;
		this.context = fragment.getActivity();

		if(moduleName==null) moduleName = ModuleUtil.getTitleByModuleType(ModuleUtil.LAUNCHER_FAVORITESV2, item.get("eventid"));
	}
	
	/**
	 * The cell is added only when the item's event has a launcher with moduletypeid "74".
	 * Otherwise cell stays null and updateCell does nothing.
	 */
	public void addCell(View parent){
		if(!hasModule()) return;
		String text = getText();
		
		cell = UI.addCell(parent, text, this,UI.getColorOverlay(fragment.getActivity(),R.drawable.icon_favorites,LO.getLo("actionImageOverlayColor")));
	}

	public void updateCell(){
		if(cell==null) return;
		String text = getText();
		cell.setText(text);
	}
	
	private String getText() {
		String text;
		if(FavoriteV2DBHelper.isItemFavorite(table, item)){
			// The remove text carries a **replace** token that is substituted by hand, while the
			// add text takes the module name as a format argument.
			text = context.getString(R.string.removepersprog).replace("**replace**", moduleName);
		}else{
			text = context.getString(R.string.addtopersprog, moduleName);
		}
		return text;
	}

	private boolean hasModule(){
		Cursor c = DB.getDatabase().rawQuery(
				"SELECT * FROM launchers WHERE eventid == ? AND moduletypeid == ?",
				new String[]{item.get("eventid"), "74"});
		int count = c.getCount();
		c.close();
		return count>0;
	}
	
	/**
	 * A confirmation dialog appears only when adding. A removal just syncs and updates the cell.
	 */
	private void handleAdd() {
		if(FavoriteV2DBHelper.isItemFavorite(table, item)){
			FavoriteV2DBHelper.remove(table, item);
		}else{ 
			FavoriteV2DBHelper.add(table, item);
			showDialog();
		}
		Internet.syncFavorites(fragment.getActivity().getApplicationContext());
		
		updateCell();
	}
	
	private void showDialog() {
		new AlertDialog.Builder(context)
			.setMessage(fragment.getString(R.string.addedtoconferencebag, moduleName))
			.setPositiveButton(android.R.string.ok, null).
			setNegativeButton(
					fragment.getString(R.string.showprog).replace("**replace**", moduleName), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
			        intent.putExtra("eventid", item.get("eventid"));
					
					// The negative button opens the favourites screen for the item's event.
					Navigation.open(fragment.getActivity(), intent, Navigation.FAVORITES_V2, moduleName);
				}
			}).show();
	}
	
	@Override
	public void onClick(View v) {
		String email = EmailDialog.getEmail(context);
		// onFinish runs only after a valid address was saved, so cancelling the dialog leaves the
		// favourite unchanged.
		if(email==null || email.isEmpty()){
			new EmailDialog(
					context, 
					this, 
					"general_alert_label_need_email_confbag").show();
		}else handleAdd();
	}

	@Override
	public void onFinish() {
		handleAdd();
	}
}
