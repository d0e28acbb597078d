/*
 * Stand-in for the IMF core runtime (package com.valmeto.imf.icore), which is outside code that
 * cannot be had here: a small working replacement with only what the library calls.
 */
package com.valmeto.imf.icore;

import java.util.UUID;

/**
 * Persistent identity of an object, made by IMFRuntime.assignUUID.
 */
public final class IIdentity {

    final UUID uuid;

    IIdentity(UUID uuid) {
        this.uuid = uuid;
    }
}
