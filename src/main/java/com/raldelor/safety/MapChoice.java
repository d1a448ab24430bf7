package com.raldelor.safety;

import android.content.Intent;

/** Opens Android's document picker for the map pack; OfflineMapActivity takes the result as request 55. */
final class MapChoice {
    private MapChoice() {}

    static void show(OfflineMapActivity a) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { a.startActivityForResult(pick, 55); }
        catch (Exception e) { a.status.setText("No Android document picker available. No map loaded."); }
    }
}
