package com.zenbevio.exit;

final class ExitHelper$1 implements Runnable {
    @Override
    public void run() {
        // Terminates the whole JVM process with status zero, skipping normal Android lifecycle
        // callbacks.
        System.exit(0);
    }
}
