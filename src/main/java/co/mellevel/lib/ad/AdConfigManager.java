/*
 * Builds and refreshes the app's ad setup from remote or bundled JSON, and watches activity
 * lifecycles to close ad screens that open while the app has no started activity. init creates the
 * single instance once, records the first launch time, publishes device values to SettingsStore
 * and fetches advertising ids in the background. refreshPlacementAttrs first calls
 * refreshAdObjects, which turns "platform_ad_id_config" entries into BaseAd objects cached in
 * adsById and fills adIdMap. It then reads "platform_ad_config" to build AdGroup placements in
 * placementsById, and after that parses timings into timingConfigs, which look up those
 * placements. The static maps are shared state that each refresh updates in place, so the order of
 * these steps matters.
 */
package co.mellevel.lib.ad;

import app.remoteconfig.RemoteConfigManager;

import app.util.Logger;

import app.util.DeviceUtils;

import settings.SettingsStore;

import adutils.AdStorage;

import analytics.Analytics;

import app.ad.model.AdModeConfig;

import app.ad.model.AdIdConfig;

import app.ad.model.AdPlacement;

import app.ad.model.AdPlacementConfig;

import sdk.YandexSdk;

import sdk.ColumbusSdk;

import sdk.InMobiSdk;

import sdk.MaticooSdk;

import sdk.VungleSdk;

import sdk.AdMobSdk;

import sdk.AppNextSdk;

import sdk.BigoSdk;

import sdk.ChartboostSdk;

import sdk.HiSavanaSdk;

import sdk.HuaweiSdk;

import sdk.IronSourceSdk;

import sdk.PangleSdk;

import sdk.TradPlusSdk;

import sdk.TaurusXSdk;

import sdk.UnityAdsSdk;

import ads.core.AdGroup;

import ads.core.BaseAd;

import full.VungleFullAd;

import full.TradPlusFullAd;

import full.BigoFullAd;

import ad.unity.AdMarker;

import full.HuaweiFullAd;

import full.InMobiFullAd;

import full.PangleFullAd;

import full.YandexFullAd;

import full.ChartboostFullAd;

import full.AdMobFullAd;

import ad.unity.UnityFullAd;

import full.TaurusXFullAd;

import full.AppNextApiFullAd;

import full.IronSourceFullAd;

import full.AppNextFullAd;

import full.HiSavanaFullAd;

import full.ColumbusFullAd;

import full.AdxFullAd;

import full.MaticooFullAd;

import nativead.AdmobNativeAd;

import nativead.BigoNativeFullAd;

import nativead.YandexNativeAd;

import nativead.HomeNativeAd;

import nativead.BigoNativeAd;

import nativead.PangleNativeAd;

import open.TaurusXOpenAd;

import open.VungleOpenAd;

import open.YandexOpenAd;

import open.BigoOpenAd;

import open.AdMobOpenAd;

import reward.PangleRewardAd;

import reward.AdMobRewardVideoAd;

import reward.AdMobRewardInterstitialAd;

import banner.BigoBannerAd;

import banner.AdMobBannerAd;

import banner.AdxBannerAd;

import banner.ads.PangleBannerAd;

import banner.ads.UnityBannerAd;

import banner.ads.InMobiBannerAd;

import banner.ads.VungleBannerAd;

import banner.ads.YandexBannerAd;

import co.mellevel.lib.stat.executor.TaskExecutor;

import co.mellevel.lib.stat.executor.PriorityTask;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.mellevel.lib.stat.executor.Priority;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad, placement and timing state live in static maps shared by the single instance and the static
 * helpers; the instance adds the activity tracker and the key-to-id map.
 */
public class AdConfigManager {

   /**
    * Cache of created ad objects keyed by their real ad id; createAd reuses an entry whose id
    * appears again instead of building a new object, and re-applies config attributes on every
    * refresh. This class adds entries but never removes them.
    */
   public static final Map<String, BaseAd> adsById = new HashMap<>();
   /**
    * Placement name to its AdGroup; rebuilt by refreshPlacementAttrs and read by parseLoadConfig
    * and parseShowConfig, so placements must be parsed before timings.
    */
   static final Map<String, AdGroup> placementsById = new HashMap<>();
   /**
    * Timing name to either an AdPlacement (show timing) or an AdModeConfig (load timing), hence
    * the Object value type; readers must check which one they got.
    */
   static final Map<String, Object> timingConfigs = new HashMap<>();
   /**
    * volatile so the double-checked locking in init never hands another thread a partly built
    * instance.
    */
   private static volatile AdConfigManager instance;
   /**
    * Last placement JSON text applied; compared in refreshPlacementAttrs to skip a rebuild on the
    * same network, and reset to null in init so the first refresh always rebuilds.
    */
   private static String lastPlacementJson;
   /**
    * Same role for the ad id JSON in refreshAdObjects.
    */
   private static String lastAdIdJson;
   private final ActivityTracker activityTracker;
   /**
    * Key from "id_config" to the resolved real ad id, filled by refreshAdObjects and read by
    * parseAds to turn an "ads" entry into an object in adsById.
    */
   private final Map<String, String> adIdMap = new HashMap<>();
   private boolean refreshed = false;
   private long lastRefreshTime = 0L;

   /**
    * Tracking of created activities is switched on only when no first launch time was stored yet,
    * that is on the first run.
    */
   private AdConfigManager(long firstLaunchTime) {
      this.activityTracker = new ActivityTracker(firstLaunchTime == 0L);
   }

   /**
    * Builds the load settings for one timing. The "placement_config" array is scanned in order and
    * the first entry whose "network" list contains the current network type (case-insensitive), or
    * which has no such list, is the one used. For each placement listed there that has a non-empty
    * AdGroup, an AdIdConfig is made whose idGroups are lists of ad ids. Placements missing from
    * placementsById are skipped, so placements must already be refreshed.
    */
   private AdModeConfig parseLoadConfig(Context context, JSONObject configObj, String placement) {
      AdModeConfig loadConfig = new AdModeConfig();
      loadConfig.timing = placement;
      // Defaults apply when the keys are missing: 15 for the serial timeout and no continued pull.
      loadConfig.serialTimeout = configObj.optInt("serial_timeout", 15);
      loadConfig.serialContinuePull = configObj.optBoolean("serial_continue_pull", false);
      List<AdIdConfig> list = new ArrayList<>();
      JSONArray offlineConfig = configObj.optJSONArray("placement_config");
      if (offlineConfig != null) {
         // Holds the network type, which is what the "network" lists are compared against.
         String cc = DeviceUtils.getNetworkType(context);

         for(int i = 0; i < offlineConfig.length(); ++i) {
            JSONObject configObj2 = offlineConfig.optJSONObject(i);
            if (configObj2 != null) {
               JSONArray networks = configObj2.optJSONArray("network");
               boolean match = true;
               // An empty or missing network list matches every network.
               if (networks != null && networks.length() > 0) {
                  match = false;

                  for(int j = 0; j < networks.length(); ++j) {
                     String network = networks.optString(j);
                     if (cc.equalsIgnoreCase(network)) {
                        match = true;
                        break;
                     }
                  }
               }

               if (match) {
                  JSONObject optional = configObj2.optJSONObject("placements");
                  if (optional != null) {
                     Iterator<String> it = optional.keys();

                     while(it.hasNext()) {
                        String itemPlacement = it.next();
                        JSONArray ids = optional.optJSONArray(itemPlacement);
                        // The group comes from the current placementsById, so the id indices below
                        // refer to the order of ads in the freshly parsed "ads" array.
                        AdGroup adGroup = placementsById.get(itemPlacement);
                        if (ids != null && adGroup != null) {
                           List<AdPlacementConfig> adList = adGroup.getAds();
                           if (!adList.isEmpty()) {
                              AdIdConfig adIdConfig = new AdIdConfig();
                              adIdConfig.placement = itemPlacement;
                              List<List<String>> idList = new ArrayList<>();
                              // An empty id array means one group holding every ad of the
                              // placement in AdGroup order, skipping entries whose ad is null.
                              if (ids.length() == 0) {
                                 List<String> idsList = new ArrayList<>(adList.size());

                                 for (AdPlacementConfig config : adList) {
                                    BaseAd ad = config.ad;
                                    if (ad != null) {
                                       idsList.add(ad.getAdId());
                                    }
                                 }

                                 idList.add(idsList);
                              } else {
                                 // A trailing string is a flag rather than a group: it is excluded
                                 // from the loop bound whatever its value, and only
                                 // "serial_in_group" (any case) sets serialInGroup. E.g.
                                 // [[1,2],[3],"serial_in_group"] gives max = 1, so two groups are
                                 // read.
                                 Object last = ids.opt(ids.length() - 1);
                                 int max;
                                 if (last instanceof String) {
                                    String extra = (String) last;
                                    if ("serial_in_group".equalsIgnoreCase(extra)) {
                                       adIdConfig.serialInGroup = true;
                                    }

                                    max = ids.length() - 2;
                                 } else {
                                    max = ids.length() - 1;
                                 }

                                 for(int j = 0; j <= max; ++j) {
                                    JSONArray idInts = ids.optJSONArray(j);
                                    if (idInts != null) {
                                       List<String> idsList = new ArrayList<>();

                                       for(int k = 0; k < idInts.length(); ++k) {
                                          // Indices in the config are 1-based; 0, out-of-range or
                                          // non-numeric values (optInt gives -1, so index -2) are
                                          // dropped. With three ads, [2,5] yields only the second
                                          // ad's id.
                                          int index = idInts.optInt(k, -1) - 1;
                                          if (index >= 0 && index < adList.size()) {
                                             BaseAd adItem = adList.get(index).ad;
                                             if (adItem != null) {
                                                idsList.add(adItem.getAdId());
                                             }
                                          }
                                       }

                                       // Groups that resolved to no ids are left out rather than
                                       // added empty.
                                       if (!idsList.isEmpty()) {
                                          idList.add(idsList);
                                       }
                                    }
                                 }
                              }

                              // idGroups stays unset when no group resolved, but the AdIdConfig is
                              // still added with its placement and flag.
                              if (!idList.isEmpty()) {
                                 adIdConfig.idGroups = idList;
                              }

                              list.add(adIdConfig);
                           }
                        }
                     }
                  }
                  // Stops after the first matching network entry, even when that entry had no
                  // "placements", so entry order in the config decides priority.
                  break;
               }
            }
         }
      }

      // adIdConfigs is set only when at least one placement produced an entry; otherwise it keeps
      // the AdModeConfig default.
      if (!list.isEmpty()) {
         loadConfig.adIdConfigs = list;
      }

      return loadConfig;
   }

   /**
    * Reads the "ads" array, where each element is [key, weight]; the key goes through adIdMap to a
    * real id and then adsById to the ad object. Entries with a missing key, no mapped id or no
    * created ad are skipped, so the result may be empty. E.g. ["banner_main", 30] with banner_main
    * mapped to id X and a cached ad for X gives AdPlacementConfig(ad, 30); without the weight it
    * would be 0.
    */
   private List<AdPlacementConfig> parseAds(JSONObject configObj) {
      List<AdPlacementConfig> adPlacementConfigList = new ArrayList<>();
      JSONArray adsArr = configObj.optJSONArray("ads");
      if (adsArr != null) {
         for(int i = 0; i < adsArr.length(); ++i) {
            JSONArray arr = adsArr.optJSONArray(i);
            if (arr != null) {
               int weight = 0;
               if (arr.length() > 1) {
                  weight = arr.optInt(1, 0);
               }

               if (arr.length() > 0) {
                  String key = arr.optString(0);
                  if (!TextUtils.isEmpty(key)) {
                     String id = adIdMap.get(key);
                     if (!TextUtils.isEmpty(id)) {
                        BaseAd ad = adsById.get(id);
                        if (ad != null) {
                           adPlacementConfigList.add(new AdPlacementConfig(ad, weight));
                        }
                     }
                  }
               }
            }
         }
      }

      return adPlacementConfigList;
   }

   /**
    * Builds the show settings for one timing and returns null unless "placement" names a placement
    * currently in placementsById, so timings pointing at removed or filtered placements are
    * dropped. Delays default to 0 and both timeouts to -2 when absent; the before and after timing
    * lists keep only non-empty names and stay unset when nothing remains.
    */
   private AdPlacement parseShowConfig(JSONObject configObj, String timingName) {
      AdPlacement adPlacement = new AdPlacement();
      String toObj = configObj.optString("placement");
      if (!TextUtils.isEmpty(toObj) && placementsById.containsKey(toObj)) {
         adPlacement.placement = toObj;
         adPlacement.homeDelayShow = configObj.optInt("home_delay_show", 0);
         adPlacement.delayShow = configObj.optInt("delay_show", 0);
         adPlacement.showTimeout = configObj.optInt("show_timeout", -2);
         adPlacement.showTimeoutFirst = configObj.optInt("show_timeout_first", -2);
         adPlacement.timing = timingName;
         JSONArray beforeShowArr = configObj.optJSONArray("before_show_timings");
         if (beforeShowArr != null) {
            List<String> beforeShowList = new ArrayList<>();

            for(int i = 0; i < beforeShowArr.length(); ++i) {
               String timing = beforeShowArr.optString(i);
               if (!TextUtils.isEmpty(timing)) {
                  beforeShowList.add(timing);
               }
            }

            if (!beforeShowList.isEmpty()) {
               adPlacement.beforeShowTimings = beforeShowList;
            }
         }

         JSONArray afterShowArr = configObj.optJSONArray("after_show_timings");
         if (afterShowArr != null) {
            List<String> afterShowList = new ArrayList<>();

            for(int i = 0; i < afterShowArr.length(); ++i) {
               String timing = afterShowArr.optString(i);
               if (!TextUtils.isEmpty(timing)) {
                  afterShowList.add(timing);
               }
            }

            if (!afterShowList.isEmpty()) {
               adPlacement.afterShowTimings = afterShowList;
            }
         }

         return adPlacement;
      } else {
         return null;
      }
   }

   /**
    * Whether init has run: the app starts the ad config only after the user agreed to the
    * privacy policy.
    */
   static boolean isInitialized() {
      return instance != null;
   }

   /**
    * Always goes through init, so the first call from any context creates the instance.
    */
   public static AdConfigManager getInstance(Context context) {
      init(context);
      return instance;
   }

   /**
    * Double-checked locking: the outer test keeps later calls cheap, and the second test inside
    * the lock stops two threads from both building an instance. The application context must be an
    * Application for the lifecycle registration cast below.
    */
   public static void init(Context context) {
      if (instance == null) {
         synchronized(AdConfigManager.class) {
            if (instance == null) {
               Context application = context.getApplicationContext();
               // 0 means no launch time stored yet; it is read before being written so the tracker
               // sees the first-run state.
               long firstLaunchTime = AdStorage.getLong(application, "first_launch_time");
               instance = new AdConfigManager(firstLaunchTime);
               // Clearing both cached JSON strings forces the first refresh after init to rebuild
               // everything, even on the same network.
               AdConfigManager.lastPlacementJson = null;
               AdConfigManager.lastAdIdJson = null;
               ((Application) application).registerActivityLifecycleCallbacks(instance.activityTracker);
               // The first launch time is written once and kept afterwards, so new-client status
               // and enable_after_active_days count from the first run.
               if (firstLaunchTime == 0L) {
                  AdStorage.putLong(application, "first_launch_time", System.currentTimeMillis());
               }

               // Publishes device and build values to SettingsStore under these keys for code that
               // reads them from there.
               SettingsStore.setString(application, "channel", DeviceUtils.getChannel(application));
               SettingsStore.setString(application, "version_code", String.valueOf(DeviceUtils.getVersionCode(application)));
               SettingsStore.setString(application, "sim_country_code", DeviceUtils.getCountry(application));
               SettingsStore.setString(application, "device_country_code", DeviceUtils.getDeviceCountryCode(application));
               // A cached advertising id is reused; otherwise AdIdFetcher fetches it on the task
               // executor, since the Play services lookup blocks and must not run on the main
               // thread.
               String playServiceId = AdStorage.getString(application, "play_service_id2");
               if (TextUtils.isEmpty(playServiceId)) {
                  TaskExecutor.getInstance().execute(new AdIdFetcher(application));
               } else {
                  SettingsStore.setString(application, "device_ad_id", playServiceId);
               }

               // The OAID is handled the same way only when the Huawei SDK is enabled, and the SDK
               // is initialized afterwards whether or not the id was cached.
               if (HuaweiSdk.isEnabled()) {
                  String oaId = AdStorage.getString(application, "device_oa_id");
                  if (TextUtils.isEmpty(oaId)) {
                     TaskExecutor.getInstance().execute(new OaIdFetcher(application));
                  } else {
                     SettingsStore.setString(application, "device_oa_id", oaId);
                  }

                  HuaweiSdk.init(application);
               }
            }
         }

      }
   }

   /**
    * Returns true when the activity is a full-screen ad screen of an enabled SDK that this class
    * watches, recognised either by its type or by a package fragment in its class name.
    * ActivityTracker finishes such activities when they are created while no counted activity is
    * started.
    */
   public static boolean isIllegalActivity(Activity activity) {
      VungleSdk.isEnabled();
      UnityAdsSdk.isEnabled();
      if (AdMobSdk.isEnabled() && activity instanceof AdActivity) {
         return true;
      } else {
         PangleSdk.isEnabled();
         if (BigoSdk.isEnabled() && activity instanceof BigoNativeAdActivity) {
            return true;
         } else {
            YandexSdk.isEnabled();
            AppNextSdk.isEnabled();
            IronSourceSdk.isEnabled();
            InMobiSdk.isEnabled();
            if (ChartboostSdk.isEnabled() && activity.getClass().getName().contains("com.chartboost.sdk.view")) {
               return true;
            } else if (TaurusXSdk.isEnabled() && activity.getClass().getName().contains("com.taurusx.tax.ui")) {
               return true;
            } else {
               MaticooSdk.isEnabled();
               ColumbusSdk.isEnabled();
               return false;
            }
         }
      }
   }

   /**
    * Decides whether a platform is banned on this device from the online or bundled JSON stored
    * under the platform name. A ban needs the device SDK level to appear in "ban_sdk_versions" and
    * then either the brand to equal a "ban_brands" entry (case-insensitive) or the lower-cased
    * model to contain a "ban_models" entry. E.g. SDK_INT 29, model "SM-A105F" and ban_models
    * ["sm-a10"] returns true. An empty platform, missing JSON or any JSONException, including a
    * missing "ban_sdk_versions", returns false.
    */
   public static boolean isBannedPlatform(String platform) {
      if (TextUtils.isEmpty(platform)) {
         return false;
      } else {
         int version = Build.VERSION.SDK_INT;
         String brand = Build.BRAND;
         JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonWithOffline(platform);
         if (json == null) {
            return false;
         } else {
            try {
               JSONArray versionArr = json.getJSONArray("ban_sdk_versions");

               // The scan ends at the first matching version; the answer is decided inside that
               // branch.
               for(int i = 0; i < versionArr.length(); ++i) {
                  if (version == versionArr.getInt(i)) {
                     JSONArray brandArr = json.optJSONArray("ban_brands");
                     String modelArr;
                     if (brandArr != null) {
                        for(int j = 0; j < brandArr.length(); ++j) {
                           modelArr = brandArr.getString(j);
                           if (!TextUtils.isEmpty(modelArr) && modelArr.equalsIgnoreCase(brand)) {
                              return true;
                           }
                        }
                     }

                     String model = Build.MODEL;
                     if (!TextUtils.isEmpty(model)) {
                        model = model.toLowerCase(Locale.US);
                        JSONArray array = json.optJSONArray("ban_models");
                        if (array != null) {
                           for(int j = 0; j < array.length(); ++j) {
                              modelArr = array.getString(j);
                              if (!TextUtils.isEmpty(modelArr) && model.contains(modelArr.toLowerCase(Locale.US))) {
                                 return true;
                              }
                           }

                           return false;
                        }
                     }

                     return false;
                  }
               }

               return false;
            } catch (JSONException e) {
               return false;
            }
         }
      }
   }

   /**
    * Resolves one ad id entry and makes sure a matching BaseAd exists. Returns the real id, or
    * null when no id or type is given or the country filters reject the device. The id is still
    * returned when no ad object could be made, so parseAds must also check adsById.
    */
   private String createAd(Context context, String placement, JSONObject configObj, boolean newClient) {
      String realId = null;
      // New clients prefer "fresh_id" and fall back to "id" when it is missing or empty.
      if (newClient) {
         realId = configObj.optString("fresh_id");
      }

      if (TextUtils.isEmpty(realId)) {
         realId = configObj.optString("id");
      }

      if (TextUtils.isEmpty(realId)) {
         return null;
      } else {
         String platform = configObj.optString("type");
         if (TextUtils.isEmpty(platform)) {
            return null;
         } else {
            boolean isFullScreen = configObj.optBoolean("custom_size", false);
            JSONArray excludedCountries = configObj.optJSONArray("excluded_countries");
            String cc = DeviceUtils.getCountry(context);
            int i;
            // "excluded_countries" wins: when present, "included_countries" is not read at all.
            // With excluded ["RU"] and device country "ru" the entry is rejected; with only
            // included ["US","GB"] a device in "DE" is rejected.
            if (excludedCountries != null) {
               for(i = 0; i < excludedCountries.length(); ++i) {
                  String item = excludedCountries.optString(i);
                  if (cc.equalsIgnoreCase(item)) {
                     return null;
                  }
               }
            } else {
               JSONArray includedCountries = configObj.optJSONArray("included_countries");
               if (includedCountries != null) {
                  boolean included = false;
                  for(i = 0; i < includedCountries.length(); ++i) {
                     String item = includedCountries.optString(i);
                     if (cc.equalsIgnoreCase(item)) {
                        included = true;
                        break;
                     }
                  }

                  if (!included) {
                     return null;
                  }
               }
            }

            BaseAd baseAd;
            // An ad already built for this id, even through another config key, is reused and only
            // its attributes are reset below.
            baseAd = adsById.get(realId);
            if (baseAd == null) {
               // Each type string maps to one ad class, built only when its SDK reports enabled; a
               // disabled SDK or unknown type logs a warning and leaves baseAd null. The two
               // "home" types need no SDK check.
               switch(platform) {
                  case "banner_admob":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdMobBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "\u203c\ufe0fAdMob SDK in not enable");
                     }
                     break;
                  case "banner_vungle":
                     if (VungleSdk.isEnabled()) {
                        baseAd = new VungleBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "\u203c\ufe0fVungle SDK in not enable");
                     }
                     break;
                  case "banner_pangle":
                     if (PangleSdk.isEnabled()) {
                        baseAd = new PangleBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Pangle SDK in not enable");
                     }
                     break;
                  case "banner_yandex":
                     if (YandexSdk.isEnabled()) {
                        baseAd = new YandexBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Yandex SDK in not enable");
                     }
                     break;
                  case "banner_adx":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdxBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️AdMob SDK in not enable");
                     }
                     break;
                  case "banner_unity":
                     if (UnityAdsSdk.isEnabled()) {
                        baseAd = new UnityBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Unity SDK in not enable");
                     }
                     break;
                  case "banner_bigo":
                     if (BigoSdk.isEnabled()) {
                        baseAd = new BigoBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Bigo SDK in not enable");
                     }
                     break;
                  case "banner_inmobi":
                     if (InMobiSdk.isEnabled()) {
                        baseAd = new InMobiBannerAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Inmobi SDK in not enable");
                     }
                     break;
                  case "full_admob":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdMobFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "full_home":
                     baseAd = new AdMarker(context, realId);
                     break;
                  case "full_unity":
                     if (UnityAdsSdk.isEnabled()) {
                        baseAd = new UnityFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Unity SDK in not enable");
                     }
                     break;
                  case "full_vungle":
                     if (VungleSdk.isEnabled()) {
                        baseAd = new VungleFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Vungle SDK in not enable");
                     }
                     break;
                  case "full_cb":
                     if (ChartboostSdk.isEnabled()) {
                        baseAd = new ChartboostFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Chartboost SDK in not enable");
                     }
                     break;
                  case "full_inmobi":
                     if (InMobiSdk.isEnabled()) {
                        baseAd = new InMobiFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼InMobi SDK in not enable");
                     }
                     break;
                  case "full_hisavana":
                     if (HiSavanaSdk.isEnabled()) {
                        baseAd = new HiSavanaFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼HiSavana SDK in not enable");
                     }
                     break;
                  case "full_appnext":
                     if (AppNextSdk.isEnabled()) {
                        baseAd = new AppNextFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼AppNext SDK in not enable");
                     }
                     break;
                  case "full_adx":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdxFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "full_bigo":
                     if (BigoSdk.isEnabled()) {
                        baseAd = new BigoFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Bigo SDK in not enable");
                     }
                     break;
                  case "full_huawei":
                     if (HuaweiSdk.isEnabled()) {
                        baseAd = new HuaweiFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️huawei ad SDK in not enable");
                     }
                     break;
                  case "full_yandex":
                     if (YandexSdk.isEnabled()) {
                        baseAd = new YandexFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Yandex SDK in not enable");
                     }
                     break;
                  case "full_pangle":
                     if (PangleSdk.isEnabled()) {
                        baseAd = new PangleFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Pangle SDK in not enable");
                     }
                     break;
                  case "full_taurusx":
                     if (TaurusXSdk.isEnabled()) {
                        baseAd = new TaurusXFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼ TaurusX Full Ad SDK in not enable");
                     }
                     break;
                  case "full_columbus":
                     if (ColumbusSdk.isEnabled()) {
                        baseAd = new ColumbusFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼️Columbus SDK in not enable");
                     }
                     break;
                  case "full_maticoo":
                     if (MaticooSdk.isEnabled()) {
                        baseAd = new MaticooFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Maticoo SDK in not enable");
                     }
                     break;
                  case "open_admob":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdMobOpenAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "open_yandex":
                     if (YandexSdk.isEnabled()) {
                        baseAd = new YandexOpenAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Yandex SDK is disabled, skip Yandex openAds");
                     }
                     break;
                  case "open_vungle":
                     if (VungleSdk.isEnabled()) {
                        baseAd = new VungleOpenAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Vungle SDK in not enable");
                     }
                     break;
                  case "open_taurusx":
                     if (TaurusXSdk.isEnabled()) {
                        baseAd = new TaurusXOpenAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼TaurusX Open Ad SDK in not enable");
                     }
                     break;
                  case "open_bigo":
                     if (BigoSdk.isEnabled()) {
                        baseAd = new BigoOpenAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Bigo SDK in not enable");
                     }
                     break;
                  case "reward_video_admob":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdMobRewardVideoAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "reward_interstitial_admob":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdMobRewardInterstitialAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "reward_pangle":
                     if (PangleSdk.isEnabled()) {
                        baseAd = new PangleRewardAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Pangle SDK in not enable");
                     }
                     break;
                  case "native_home":
                     baseAd = new HomeNativeAd(context, realId);
                     break;
                  case "native_yandex":
                     if (YandexSdk.isEnabled()) {
                        baseAd = new YandexNativeAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Yandex SDK is disabled, skip Yandex Native Ads");
                     }
                     break;
                  // Both native types share one class, which receives the type string to tell them
                  // apart.
                  case "native_admob":
                  case "native_adx":
                     if (AdMobSdk.isEnabled()) {
                        baseAd = new AdmobNativeAd(context, realId, platform);
                     } else {
                        Logger.warn("AdConfigManager", "‼Admob SDK in not enable");
                     }
                     break;
                  case "native_bigo":
                     if (BigoSdk.isEnabled()) {
                        baseAd = new BigoNativeAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Bigo SDK in not enable, skip Bigo Native Ads");
                     }
                     break;
                  case "native_pangle":
                     if (PangleSdk.isEnabled()) {
                        baseAd = new PangleNativeAd(context, realId, platform);
                     } else {
                        Logger.warn("AdConfigManager", "‼Pangle SDK in not enable");
                     }
                     break;
                  case "native_full_bigo":
                     if (BigoSdk.isEnabled()) {
                        baseAd = new BigoNativeFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼Bigo SDK in not enable");
                     }
                     break;
                  case "ironsource_mediation":
                     if (IronSourceSdk.isEnabled()) {
                        baseAd = new IronSourceFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼iron Source SDK in not enable");
                     }
                     break;
                  case "api_full_appnext":
                     if (AppNextSdk.isApiEnabled()) {
                        baseAd = new AppNextApiFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼AppNextApi SDK in not enable");
                     }
                     break;
                  case "tradplus_mediation":
                     if (TradPlusSdk.isEnabled()) {
                        baseAd = new TradPlusFullAd(context, realId);
                     } else {
                        Logger.warn("AdConfigManager", "‼TradPlus SDK in not enable");
                     }
                     break;
                  default:
                     Logger.warn("AdConfigManager", "‼️Unsupported AD platform: " + platform);
                     break;
               }

               // Only successfully built ads are cached, so a type whose SDK was disabled is tried
               // again on the next refresh.
               if (baseAd != null) {
                  adsById.put(realId, baseAd);
               }
            }

            // Attributes are applied on every call, so a reused ad takes the values of whichever
            // config touched it last, including its placement.
            if (baseAd != null) {
               baseAd.setLoadAttempts(configObj.optInt("error_reload", 0));
               baseAd.setAutoLoad(configObj.optBoolean("auto_reload", false));
               // The two open-ad classes default to an expiry of 240 when "expired_time" is
               // absent; every other ad defaults to -1.
               if (!(baseAd instanceof AdMobOpenAd) && !(baseAd instanceof YandexOpenAd)) {
                  baseAd.setExpireMinutes(configObj.optInt("expired_time", -1));
               } else {
                  baseAd.setExpireMinutes(configObj.optInt("expired_time", 240));
               }

               baseAd.setVpnCheckEnabled(configObj.optBoolean("ip_sensitive", false));
               baseAd.setAdIdDescription(configObj.optString("desc"));
               baseAd.setPlacement(placement);
               baseAd.setExpireSeconds(configObj.optInt("load_timeout", 0));
               baseAd.setFullScreen(isFullScreen);
               baseAd.setDefaultPrice(configObj.optString("price", "0"));
            }

            return realId;
         }
      }
   }

   /**
    * Chooses the ad id JSON, rebuilds adIdMap and creates ads, returning true only when the map
    * was rebuilt. Lookup order is the online value, then a bundled value keyed by country, then
    * the bundled default; on Huawei devices the bundled keys get an "hms_" prefix. E.g. a Huawei
    * device in "US" tries "hms_platform_ad_id_config_us" and then "hms_platform_ad_id_config".
    */
   private boolean refreshAdObjects(Context context, long launchTime, boolean sameNetwork) {
      String key = "platform_ad_id_config";
      JSONObject adIdJson = RemoteConfigManager.getInstance().getOnlineJsonOptional("platform_ad_id_config", false);
      if (adIdJson == null) {
         if (DeviceUtils.isHuaweiDevice(context)) {
            key = "hms_" + key;
         }

         adIdJson = RemoteConfigManager.getInstance().getOfflineJson(key + '_' + DeviceUtils.getCountry(context).toLowerCase(Locale.US));
         if (adIdJson == null) {
            adIdJson = RemoteConfigManager.getInstance().getOfflineJson(key);
         }
      }
      try {
         Logger.debug("AdConfigManager", "refreshAdObjects json: " + adIdJson.toString());
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (adIdJson == null) {
         Logger.warn("AdConfigManager", "AD_ID_CONFIG_EMPTY, return false");
         return false;
      } else if (sameNetwork && TextUtils.equals(adIdJson.toString(), lastAdIdJson)) {
         return false;
      } else {
         // Recorded before "id_config" is checked, so a JSON lacking it is also skipped next time
         // on the same network.
         lastAdIdJson = adIdJson.toString();
         int newClientDay = adIdJson.optInt("new_client_day", 3);
         // A device counts as a new client while the time since first launch is under
         // new_client_day days; with the default 3 that limit is 259,200,000 ms.
         boolean newClient = System.currentTimeMillis() - launchTime < (long)newClientDay * 24L * 60L * 60L * 1000L;
         JSONObject configArrObj = adIdJson.optJSONObject("id_config");
         if (configArrObj == null) {
            return false;
         } else {
            Iterator<String> it = configArrObj.keys();
            // The map is cleared only once a usable "id_config" exists; keys dropped from the
            // config disappear while their ad objects stay in adsById.
            adIdMap.clear();

            while(it.hasNext()) {
               String itemPlacement = it.next();
               JSONObject configObj = configArrObj.optJSONObject(itemPlacement);
               if (configObj != null) {
                  String adId = createAd(context, itemPlacement, configObj, newClient);
                  if (!TextUtils.isEmpty(adId)) {
                     adIdMap.put(itemPlacement, adId);
                  }
               }
            }

            return true;
         }
      }
   }


   /**
    * True while at least one counted activity is started.
    */
   public boolean isInForeground() {
      return ActivityTracker.getStartedCount(activityTracker) > 0;
   }

   /**
    * Refreshes ads and then placements; sameNetwork lets both steps skip work when their JSON is
    * unchanged. Placements are rebuilt when the network changed, the placement JSON text changed
    * or the ad ids were rebuilt, since parseAds depends on adIdMap. Placements are built before
    * timings because timing parsing looks groups up in placementsById. A JSON missing either
    * "placements" or "timings" changes nothing and logs an analytics event.
    */
   void refreshPlacementAttrs(Context context, boolean sameNetwork) {
      long launchTime = AdStorage.getLong(context, "first_launch_time");
      // Must run first: parseAds resolves entries through the adIdMap this call fills.
      boolean adIdChanged = refreshAdObjects(context, launchTime, sameNetwork);
      String key = "platform_ad_config";
      JSONObject placementJson = RemoteConfigManager.getInstance().getOnlineJsonOptional("platform_ad_config", false);
      if (placementJson == null) {
         if (DeviceUtils.isHuaweiDevice(context)) {
            key = "hms_" + key;
         }

         // Same online, country, then default lookup as refreshAdObjects, with the
         // "platform_ad_config" keys.
         placementJson = RemoteConfigManager.getInstance().getOfflineJson(key + '_' + DeviceUtils.getCountry(context).toLowerCase(Locale.US));
         if (placementJson == null) {
            placementJson = RemoteConfigManager.getInstance().getOfflineJson(key);
         }
      }
      try {
         Logger.debug("AdConfigManager", "refreshPlacementAttrs adConfigJson: " + placementJson.toString());
      } catch (Exception e) {
         e.printStackTrace();
      }
      Logger.warn("AdConfigManager", "Reward refreshPlacementAttrs =" + placementJson);
      if (placementJson == null) {
         Logger.warn("AdConfigManager", "AD_CONFIG_EMPTY, skip...");
      } else {
         JSONObject placementsJson = placementJson.optJSONObject("placements");
         JSONObject timingsJson = placementJson.optJSONObject("timings");
         if (placementsJson != null && timingsJson != null) {
            if (!sameNetwork || !TextUtils.equals(placementJson.toString(), lastPlacementJson) || adIdChanged) {
               lastPlacementJson = placementJson.toString();
               // Drops groups whose placement no longer appears in the JSON; the filters below
               // also remove groups that fail them.
               Iterator<String> stale = placementsById.keySet().iterator();
               while(stale.hasNext()) {
                  if (!placementsJson.has(stale.next())) {
                     stale.remove();
                  }
               }

               Iterator<String> it = placementsJson.keys();
               String itemPlacement;

               placementLoop:
               while(it.hasNext()) {
                  itemPlacement = it.next();
                  JSONObject placementObject = placementsJson.optJSONObject(itemPlacement);
                  if (placementObject == null) {
                     continue;
                  }

                  // A placement stays off until the given number of days has passed since first
                  // launch; e.g. with 2 days and a first launch 30 hours ago it is removed.
                  int enableAfterDays = placementObject.optInt("enable_after_active_days", 0);
                  if (System.currentTimeMillis() - launchTime < (long)enableAfterDays * 24L * 60L * 60L * 1000L) {
                     placementsById.remove(itemPlacement);
                     continue;
                  }

                  // Same country rule as createAd: an exclusion list, when present, replaces the
                  // inclusion list.
                  JSONArray excludedCountries = placementObject.optJSONArray("excluded_countries");
                  String cc = DeviceUtils.getCountry(context);
                  if (excludedCountries != null) {
                     for(int i = 0; i < excludedCountries.length(); ++i) {
                        String item = excludedCountries.optString(i);
                        if (cc.equalsIgnoreCase(item)) {
                           placementsById.remove(itemPlacement);
                           continue placementLoop;
                        }
                     }
                  } else {
                     JSONArray includedCountries = placementObject.optJSONArray("included_countries");
                     if (includedCountries != null) {
                        boolean included = false;
                        for(int i = 0; i < includedCountries.length(); ++i) {
                           String item = includedCountries.optString(i);
                           if (cc.equalsIgnoreCase(item)) {
                              included = true;
                              break;
                           }
                        }

                        if (!included) {
                           placementsById.remove(itemPlacement);
                           continue;
                        }
                     }
                  }

                  // A new group is built each time; it replaces the old one, or the placement is
                  // removed when no ad resolves.
                  AdGroup group = new AdGroup();
                  group.setPlacement(itemPlacement);
                  group.setEnableAfterShowTimes(placementObject.optInt("enable_after_show_times", 0));
                  List<AdPlacementConfig> adList = parseAds(placementObject);
                  if (!adList.isEmpty()) {
                     group.setAds(adList);
                     placementsById.put(itemPlacement, group);
                  } else {
                     placementsById.remove(itemPlacement);
                  }
               }

               // Timings are read after all placements so their references resolve against the
               // updated map.
               it = timingsJson.keys();

               while(it.hasNext()) {
                  itemPlacement = it.next();
                  JSONObject timingJson = timingsJson.optJSONObject(itemPlacement);
                  if (timingJson != null) {
                     // A "show" block takes precedence and "load" is read only when "show" is
                     // absent; an existing timing entry is replaced only when a new config is
                     // produced.
                     JSONObject showJson = timingJson.optJSONObject("show");
                     if (showJson != null) {
                        AdPlacement timingConfig = parseShowConfig(showJson, itemPlacement);
                        if (timingConfig != null) {
                           timingConfigs.put(itemPlacement, timingConfig);
                        }
                     } else {
                        JSONObject loadJson = timingJson.optJSONObject("load");
                        if (loadJson != null) {
                           AdModeConfig timingConfig = parseLoadConfig(context, loadJson, itemPlacement);
                           timingConfigs.put(itemPlacement, timingConfig);
                        }
                     }
                  }
               }
            }
         } else {
            Analytics.logEvent(context, "ad_config_abnormal");
         }
      }
   }

   /**
    * When on, ad activities are checked on creation even while other activities are started.
    */
   public void setCheckAlways(boolean checkAlways) {
      ActivityTracker.setCheckAlways(this.activityTracker, checkAlways);
   }

   /**
    * Asks the tracker to finish every started activity the next time the started count drops to
    * zero; the flag clears itself after one use.
    */
   public void setFinishOnStop(boolean finish) {
      ActivityTracker.setFinishOnStop(this.activityTracker, finish);
   }

   /**
    * Counts started activities and keeps them in start order, and finishes watched ad activities
    * created while nothing is started. When trackingEnabled is set, only activities whose creation
    * it saw are counted, matched by hash code, so an activity created before registration cannot
    * unbalance the count.
    */
   private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
      /**
       * Started activities in order of first start, used by finishStartedActivities and cleared
       * when the count reaches zero.
       */
      private final LinkedList<Activity> startedActivities = new LinkedList<Activity>();
      private final boolean trackingEnabled;
      /**
       * Hash codes of activities created since registration; a list, so each creation adds one
       * entry and each destruction removes one.
       */
      private final List<Integer> trackedHashes = new ArrayList<Integer>();
      private int startedCount = 0;
      /**
       * volatile, so a write from another thread is seen by the lifecycle callbacks.
       */
      private volatile boolean finishOnStop = false;
      private boolean checkAlways = false;

      private ActivityTracker(boolean tracking) {
         this.trackingEnabled = tracking;
      }

      static int getStartedCount(ActivityTracker tracker) {
         return tracker.startedCount;
      }

      static void setCheckAlways(ActivityTracker tracker, boolean always) {
         tracker.checkAlways = always;
      }

      static void setFinishOnStop(ActivityTracker tracker, boolean finishOnStop) {
         tracker.finishOnStop = finishOnStop;
      }

      private boolean isTrackedHash(int hash) {
         for (Integer integer : this.trackedHashes) {
            if (hash == integer) {
               return true;
            }
         }

         return false;
      }

      /**
       * Walks from newest to oldest so the top activity is finished first; activities already
       * finishing are left alone.
       */
      private void finishStartedActivities() {
         for (int i = this.startedActivities.size() - 1; i >= 0; --i) {
            Activity activity = this.startedActivities.get(i);
            if (!activity.isFinishing()) {
               activity.finish();
            }
         }

      }

      /**
       * Removes only the first matching hash, mirroring one add per creation.
       */
      private void removeTrackedHash(int hash) {
         for (int i = 0; i < this.trackedHashes.size(); ++i) {
            int trackedHash = this.trackedHashes.get(i);
            if (hash == trackedHash) {
               this.trackedHashes.remove(i);
               return;
            }
         }

      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
         if (this.trackingEnabled) {
            this.trackedHashes.add(activity.hashCode());
         }

         // The check runs only when no counted activity is started, or always when checkAlways is
         // set; failures while finishing are reported instead of being thrown into the lifecycle
         // dispatch.
         if ((this.startedCount == 0 || this.checkAlways) && AdConfigManager.isIllegalActivity(activity)) {
            try {
               Logger.warn("AdConfigManager", "ad_illegal_show:" + activity.getClass().getSimpleName());
               activity.finish();
            } catch (Throwable e) {
               DeviceUtils.reportException(e);
            }
         }

      }

      @Override
      public void onActivityDestroyed(Activity activity) {
         if (this.trackingEnabled) {
            this.removeTrackedHash(activity.hashCode());
         }

         // Removed on destroy whether or not it is tracked, so finishStartedActivities does not
         // reach destroyed activities.
         this.startedActivities.remove(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
         // Every start counts when tracking is off; the contains check keeps one list entry per
         // activity although the count rises on each start.
         if (!this.trackingEnabled || this.isTrackedHash(activity.hashCode())) {
            ++this.startedCount;
            if (!this.startedActivities.contains(activity)) {
               this.startedActivities.addLast(activity);
            }
         }

      }

      @Override
      public void onActivityStopped(Activity activity) {
         if (!this.trackingEnabled || this.isTrackedHash(activity.hashCode())) {
            --this.startedCount;
            // When the last counted activity stops, the optional one-shot finish runs before the
            // list is cleared.
            if (this.startedCount == 0) {
               if (this.finishOnStop) {
                  this.finishStartedActivities();
                  this.finishOnStop = false;
               }

               this.startedActivities.clear();
            }
         }

      }
   }

   /**
    * Background task that reads the Play services advertising id and caches it, so init takes it
    * from storage on later launches.
    */
   private static class AdIdFetcher implements Runnable, PriorityTask {
      private Context context;

      private AdIdFetcher(Context context) {
         this.context = context.getApplicationContext();
      }

      @Override
      public int getPriority() {
         // Runs at low priority on TaskExecutor.
         return Priority.LOW.ordinal();
      }

      @Override
      public void run() {
         try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            String adId = info.getId();
            // On success the value is stored under "play_service_id2", the older "play_service_id"
            // key is removed, and it is published as "device_ad_id". Failures are ignored, leaving
            // storage empty so the next init tries again.
            if (!TextUtils.isEmpty(adId)) {
               AdStorage.putString(this.context, "play_service_id2", adId);
               AdStorage.remove(this.context, "play_service_id");
               SettingsStore.setString(this.context, "device_ad_id", adId);
            }
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * Background task that reads the Huawei OAID and caches it under "device_oa_id" in both stores.
    */
   private static class OaIdFetcher implements Runnable, PriorityTask {
      private Context context;

      private OaIdFetcher(Context context) {
         this.context = context.getApplicationContext();
      }

      @Override
      public int getPriority() {
         return Priority.LOW.ordinal();
      }

      @Override
      public void run() {
         try {
            // Checked again when the task runs; when the SDK is disabled nothing is stored. Only
            // IOException is caught, so other exceptions reach the executor.
            if (HuaweiSdk.isEnabled()) {
               com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(this.context);
               String adId = info.getId();
               if (!TextUtils.isEmpty(adId)) {
                  AdStorage.putString(this.context, "device_oa_id", adId);
                  SettingsStore.setString(this.context, "device_oa_id", adId);
               }
            }
         } catch (IOException ignored) {
         }

      }
   }
}
