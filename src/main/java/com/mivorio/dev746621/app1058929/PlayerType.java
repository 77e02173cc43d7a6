package com.mivorio.dev746621.app1058929;

// How the screens' tracks are played: streamed by AudioService.
public enum PlayerType {
    /**
     * The only value, so every screen streams.
     */
    STREAM
}
