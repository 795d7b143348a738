package com.ixlaren.googlepay;

public final class R {

    private R() {
    }
}
