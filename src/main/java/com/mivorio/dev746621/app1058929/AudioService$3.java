package com.mivorio.dev746621.app1058929;

final class AudioService$3
        implements Runnable {
    final AudioService service;
    final String value;

    AudioService$3(AudioService audioService, String string) {
        this.service = audioService;
        this.value = string;
    }

    @Override
    public final void run() {
        this.service.handleValue(this.value);
    }
}
