/*
 * Click listener that, on every tap, posts an event entry built from code 12 and the string given
 * at construction to the event bus through EventBusUtils.
 */
package com.dormefen.videoclip.adapter;

import android.view.View;

import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;

class EventClickListener implements View.OnClickListener {
    final MixedContentAdapter adapter;
    private String eventValue;

    public EventClickListener(MixedContentAdapter adapter, String eventValue) {
        this.adapter = adapter;
        this.eventValue = eventValue;
    }

    @Override
    public void onClick(View v) {
        EventBusUtils.post(EventEntry.getInstance(12, eventValue));
    }
}
