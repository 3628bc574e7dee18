package com.dormefen.videoclip.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs player commands on the given looper's thread; message 1 loads and prepares, 2 releases, 3
 * attaches the surface.
 */
public class PlayerHandler extends Handler {

    final AndroidPlayer owner;

    public PlayerHandler(AndroidPlayer owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Any other what value is ignored.
        switch (msg.what) {
            // set data source and prepare
            case 1: {
                String source = (String) msg.obj;
                owner.loadAndPrepare(source);
            }
            break;

            // release the player
            case 2: {
                if (owner.mediaPlayer != null) {
                    owner.mediaPlayer.release();
                    // Nulling the field lets later messages see that the player is gone.
                    owner.mediaPlayer = null;
                }
            }
            break;

            // attach the surface
            case 3: {
                // Skipped when message 2 already released the player or the surface is not valid; a
                // null surface detaches the player's.
                if ((owner.surface == null || owner.surface.isValid()) && owner.mediaPlayer != null) {
                    owner.mediaPlayer.setSurface(owner.surface);
                }
            }
            break;
        }
    }
}
