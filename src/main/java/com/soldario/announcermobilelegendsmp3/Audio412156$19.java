package com.soldario.announcermobilelegendsmp3;

import android.widget.Toast;

final class Audio412156$19 implements Runnable {
	final Audio412156 owner;
	//
	Audio412156$19(Audio412156 outerInstance) {
		super();
    	owner = outerInstance;
	}//
	
	@Override
	public final void run() {
		// The dialog is removed before the toast, so a failed lookup never leaves dialog 3 on
		// screen.
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG);
		toast.show();
	}//run
}//Audio412156$19
