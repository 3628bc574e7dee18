package com.dormefen.videoclip.callback;

public interface Toggleable {
    void setEnabled(boolean enabled);
}
