/*
 * A MediaController whose hide() override only defers to the base class.
 */
package com.zenbevia;

import android.content.Context;
import android.widget.MediaController;

public class AppsBuilderMediaController extends MediaController {

	public AppsBuilderMediaController(Context context) {
		super(context);
	}

	@Override
	public void hide() {
		super.hide();
	
	}

}
