package com.ea.nimble;

import java.io.File;

/**
 * Hands out a component's store, read afresh from the app's folder for that storage.
 */
public class PersistenceService {
    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage) {
        File folder = ApplicationEnvironment.getComponent().getCacheDir();
        return new Persistence(new File(folder, componentId + ".persistence"));
    }
}
