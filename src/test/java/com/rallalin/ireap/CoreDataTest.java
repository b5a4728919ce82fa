package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.model.CurrencyExchangeRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    /** onCreate ran whole: formats, settings from the (default) preferences, report files, Gson, Remote Config defaults. */
    @Test
    public void appStartSetsFormatsSettingsAndGson() {
        iReapApplication app = (iReapApplication) RuntimeEnvironment.getApplication();

        assertEquals("yyyy-MM-dd", app.getDateFormat().toPattern());
        assertEquals("1,234", app.getAmountFormat().format(1234.4));
        assertEquals("IDR", app.getCurrency());
        assertEquals("Store", app.getStoreName());
        assertEquals("Moving Average", MovingAverageSettings.getInstance().getCostingMethod());
        assertTrue(new File(app.getFilesDir(), "salesreport.csv").exists());

        List<CurrencyExchangeRate> rates = app.getGson().fromJson(
                FirebaseRemoteConfig.getInstance().getString("currency_exchange_rate"),
                new TypeToken<List<CurrencyExchangeRate>>() {}.getType());
        assertEquals("USD", rates.get(0).getCurrency());
        assertEquals(16000, rates.get(0).getValue(), 0);
    }
}
