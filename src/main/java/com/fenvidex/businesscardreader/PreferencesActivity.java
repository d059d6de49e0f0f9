/*
 * Builds the settings screen, choosing between two preference XML resources by the CRM type. It
 * records a screen view through the application's shared analytics tracker. It then configures the
 * recognition-language multi-select list and fills the contact-account list. It also attaches
 * click handlers that open other activities or dialogs, and removes entries that do not apply to
 * the current CRM type, multi mode, country, billing count or account. Each removal goes through a
 * category group inside a try block with an empty catch, so a missing group leaves the entry where
 * it is. A launching intent with the boolean extra "tmp1" set opens the language dialog at once.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

public class PreferencesActivity extends PreferenceActivity {
	private static final String LOG_TAG = "PreferencesActivity";
	/**
	 * Together with MAX_LANGUAGES_COUNT, this bounds the recognition-language selection to between
	 * 1 and 3 entries.
	 */
	private static final int MIN_LANGUAGES_COUNT = 1;
	/**
	 * Passed in the slot for the message shown when the minimum is exceeded; it is null, so no
	 * text is supplied for that case.
	 */
	private static final String ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED = null;
	private static final int MAX_LANGUAGES_COUNT = 3;
	private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 1;
	/**
	 * Set in onCreate before any click listener can run; the About, Billing and log-mail listeners
	 * report through it.
	 */
	public Tracker mTracker;
	
	/**
	 * Launches this screen from any context; the intent carries no extras, so the "tmp1" auto-open
	 * path is not taken.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, PreferencesActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()", 3);
		super.onCreate(savedInstanceState);
		// The "personal" CRM type (compared ignoring case) loads preferences1; every other type
		// loads the full preferences resource. When a key is absent from the loaded resource,
		// findPreference returns null and the matching block below is skipped.
		if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
			addPreferencesFromResource(R.xml.preferences1);
		} else
		{addPreferencesFromResource(R.xml.preferences); }

		// Obtain the shared Tracker instance.
		BaseBusinessCardReaderApplication application = (BaseBusinessCardReaderApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getClass().getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Both resources must define this key as a ListPreferenceMultiSelect, because mPref is
		// used without a null check here and again at the end of onCreate.
		ListPreferenceMultiSelect mPref = (ListPreferenceMultiSelect) getPreferenceScreen().findPreference(getString(R.string.key_recognition_languages_bcr));
		mPref.setFilter(bcrLanguagesFilter);
		// Argument order: minimum count, message on reaching it, message on exceeding it (null),
		// maximum count, message on reaching it, message on exceeding it.
		mPref.setEntriesCountConstraint(MIN_LANGUAGES_COUNT, getString(R.string.ocr_dlg_min_languages_count_reached), ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED, MAX_LANGUAGES_COUNT, getString(R.string.ocr_dlg_max_languages_count_reached), getString(R.string.ocr_dlg_max_languages_count_exeeded));
		ListPreference prefAccounts = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.prefs_contact_account_key));
		if (prefAccounts != null) {
			CharSequence[] accounts = Utils.getAccountNames(this, true);
			// The values array is a separate array, so overwriting its first slot leaves the
			// displayed names intact. For example, entries {"X", "a@b"} give values {"", "a@b"},
			// and picking the first entry stores an empty string. The account list must hold at
			// least one name, or index 0 throws.
			CharSequence[] accountsValues = accounts.clone();
			accountsValues[0] = "";
			prefAccounts.setEntries(accounts);
			prefAccounts.setEntryValues(accountsValues);
		}

		final Preference prefShowAbout = findPreference(getString(R.string.prefs_show_about_key));
		if (prefShowAbout != null) {
			prefShowAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Activity", "About", null, 1L);
					Intent intent = new Intent(PreferencesActivity.this, AboutActivity.class);
					startActivity(intent);
					// Returning true marks the click as handled, so no further default click
					// processing runs.
					return true;
				}
			});
		}

		final Preference prefShowBilling = findPreference(getString(R.string.prefs_show_billing_key));
		if (prefShowBilling != null) {
			prefShowBilling.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Activity", "Billing", null, 1L);
					Intent intent = new Intent(PreferencesActivity.this, BillingActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		final Preference prefShowTestConnect = findPreference(getString(R.string.prefs_show_test_connect_ocr_key));
		if (prefShowTestConnect != null) {
			prefShowTestConnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PreferencesActivity.this, TestConnectActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		final Preference PrefSaveToContacts = findPreference(getString(R.string.prefs_contact_save_to_contacts_key));
		if (PrefSaveToContacts != null) {
			// Personal-type users do not see the save-to-contacts option; it is detached from the
			// contact category.
			if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
				try {
					PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					group.removePreference(PrefSaveToContacts);
				} catch (Exception e) {
				}
			}
		}

		Preference prefShowCrmPreferences = findPreference(getString(R.string.prefs_crm_preferences_key));

		if (prefShowCrmPreferences != null) {
			if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
				try {
					PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					group.removePreference(prefShowCrmPreferences);
				} catch (Exception e) {
				}
			}

			prefShowCrmPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent;
					// In multi mode the CRM entry opens the account list with the "Prefs" flag;
					// otherwise it opens the single-CRM preferences screen.
					if (CrmData.isMultiMode()) {
						intent = new Intent(PreferencesActivity.this, MultiLogActivity.class);
						intent.putExtra("Prefs", true);
					} else {
						intent = new Intent(PreferencesActivity.this, CrmPreferencesActivity.class);
					}
					startActivity(intent);

					return true;
				}
			});
		}

		final Preference prefSendLogByMail = findPreference(getString(R.string.prefs_log_send_email_key));
		if (prefSendLogByMail != null) {
			prefSendLogByMail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Send Mail", "Support", null, 1L);
					Log.sendLogsByEmail(preference.getContext());
					return true;
				}
			});
		}

		Preference prefShowNetworkOffer = findPreference(getString(R.string.prefs_show_network_offer_key));
		if (prefShowNetworkOffer != null) {
			// The network offer entry stays only while Utils.getCountNetworkOfferCredits reports
			// more than zero; at zero or below it is removed and gets no listener.
			if (Utils.getCountNetworkOfferCredits(this) <= 0) {
				try {
					PreferenceGroup groupOther = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					Preference prefShowNetworkOfferRemove = findPreference(getString(R.string.prefs_show_network_offer_key));
					groupOther.removePreference(prefShowNetworkOfferRemove);
				} catch (Exception e) {
				}
			} else
				prefShowNetworkOffer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PreferencesActivity.this, SocNetworkOfferActivity.class);
						startActivity(intent);
						return true;
					}
				});
		}

		// Multi mode always shows the Pro upload summaries. Otherwise the CRM summaries are shown
		// only when the configured CRM type can take attachments, and any failure is logged
		// instead of stopping onCreate.
		if (CrmData.isMultiMode()) {
			Preference pref_upload_card = findPreference(getString(R.string.prefs_upload_card_image_key));
			pref_upload_card.setSummary(getString(R.string.prefs_upload_card_image_Pro_summary));
			Preference pref_upload_voice = findPreference(getString(R.string.prefs_upload_voice_note_key));
			pref_upload_voice.setSummary(getString(R.string.prefs_upload_voice_note_Pro_summary));
		} else {
			try {
				String typeCrm = Crm.getTypeCrmFromSet(this);
				if (Crm.canAttachFileIntoCRM(typeCrm)) {
					Preference pref_upload_card = findPreference(getString(R.string.prefs_upload_card_image_key));
					pref_upload_card.setSummary(getString(R.string.prefs_upload_card_image_CRM_summary));
					Preference pref_upload_voice = findPreference(getString(R.string.prefs_upload_voice_note_key));
					pref_upload_voice.setSummary(getString(R.string.prefs_upload_voice_note_CRM_summary));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "onCreate; change summary upload E:" + e.getMessage());
			}
		}
		Preference prefGDPR = findPreference(getString(R.string.prefs_gdpr_key));
		if (prefGDPR != null) {
			// The GDPR entry is kept only where Utils.isGDPRCountry is true; there it opens the
			// GDPR dialog.
			if (!Utils.isGDPRCountry(this)) {
				try {
					PreferenceGroup groupOther = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					groupOther.removePreference(prefGDPR);
				} catch (Exception e) {
				}
			} else {
				prefGDPR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.d(LOG_TAG, "onClick prefShowPersonalDataSafety ", 3);
						Utils.showGDPRDlg(PreferencesActivity.this, false);
						// Returning false leaves the click unhandled, so the framework's default
						// click processing continues after the dialog is shown.
						return false;

					}
				});
			}
		}

		Preference prefIdea = findPreference(getString(R.string.prefs_idea_key));
		if (prefIdea != null) {
			prefIdea.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.d(LOG_TAG, "onClick prefIdea ", 3);
					Utils.runUrl(PreferencesActivity.this, getString(R.string.aha_idea_link));
					return false;
				}
			});
		}

		final Preference prefShowBaner = findPreference(getString(R.string.prefs_show_baner_key));
		if (prefShowBaner != null) {
			// The banner option is removed in multi mode, for corporate users, or when the billing
			// total count is negative.
			if (CrmData.isMultiMode() || Crm.isCorporateUser(this) || Billing.getBillingPtr().getTotalCount() < 0) {
				try {
					PreferenceGroup groupOther = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					Preference prefShowBanerRemove = findPreference(getString(R.string.prefs_show_baner_key));
					groupOther.removePreference(prefShowBanerRemove);
				} catch (Exception e) {
				}
			} else {
				prefShowBaner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Android toggles a checkbox preference before calling its click listener,
						// so this is the state the user just chose.
						boolean checked = ((CheckBoxPreference) prefShowBaner).isChecked();
						Log.d(LOG_TAG, "onClick prefShowBaner checked = " + checked, 3);
						// Turning the banner off is refused while the billing total count is below
						// 100. For example, at a count of 40 an uncheck is reverted to checked and
						// the warning is shown; at 150 the uncheck stands.
						if (!checked && Billing.getBillingPtr().getTotalCount() < 100) {
							((CheckBoxPreference) prefShowBaner).setChecked(true);
							showDialogAboutDenyShowBaner();
						}
						return false;
					}
				});
			}
		}

		Preference prefGiftNotif = findPreference(getString(R.string.prefs_get_gift_notif_key));
		if (prefGiftNotif != null) {
			// The gift notification option is kept only when Utils.isGiftNotifAvailable is true.
			if (!Utils.isGiftNotifAvailable(this)) {
				try {
					PreferenceGroup groupOther = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					Preference prefGiftNotifRemove = findPreference(getString(R.string.prefs_get_gift_notif_key));
					groupOther.removePreference(prefGiftNotifRemove);
				} catch (Exception e) {
					
				}
			}
		}

		Preference vCardPref = findPreference(getString(R.string.prefs_vcf_setting_key));
		if (vCardPref != null) {
			vCardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.d(LOG_TAG, "onClick vCardPref", 3);
					// In multi mode, vCard settings open the card editor with the "Prefs" flag.
					// Otherwise the Pro-version offer dialog is shown and the click is left
					// unhandled.
					if (CrmData.isMultiMode()) {
						Intent intent;
						intent = new Intent(PreferencesActivity.this, VcardDataActivity.class);
						intent.putExtra("Prefs", true);
						startActivity(intent);
						return true;
					}

					Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers,
							R.string.dlg_msg_property_available_pro_vers);
					return false;
				}
			});
		}

		Preference prefAllowAskListSaveToCRM = findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
		if (prefAllowAskListSaveToCRM != null) {
			// The ask-list option for saving to the CRM exists only in multi mode.
			if (!CrmData.isMultiMode()) {
				try {
					PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					group.removePreference(prefAllowAskListSaveToCRM);
				} catch (Exception e) {
				}
			} 
		}
		
		final Preference prefSaveLocation = findPreference(getString(R.string.prefs_detect_country_key));
		if (prefSaveLocation != null) {
			prefSaveLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean checked = ((CheckBoxPreference) prefSaveLocation).isChecked();
					Log.d(LOG_TAG, "onClick saveLocation checked = " + checked, 3);
					// Outside multi mode, turning location saving on is immediately undone and the
					// Pro offer is shown; turning it off is always allowed.
					if (checked && !CrmData.isMultiMode()) {
						((CheckBoxPreference) prefSaveLocation).setChecked(false);
						Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers,
								R.string.dlg_msg_property_available_pro_vers);
					}

					return false;
					
				}
			});
		}
		
		// The CRM entry is also removed when the CRM is not supported. In personal mode it may
		// already be gone, and the resulting failure is swallowed.
		if (!Crm.isSupprtCrm(this)) {
			try {
				PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
				Preference prefShowCrmPreferencesRemove = findPreference(getString(R.string.prefs_crm_preferences_key));
				group.removePreference(prefShowCrmPreferencesRemove);
			} catch (Exception e) {
			
			}
		}
		
		final Preference prefSaveCustomField = findPreference(getString(R.string.prefs_ask_save_data_to_custom_field_key));
		if (prefSaveCustomField != null) {
			String nameCrm = Crm.getTypeCrmFromSet(this);
			// The custom-field option is kept only for the "pipedrivecrm" and "amocrm" types,
			// compared ignoring case. The stored "cr_custom_fld" value drives the box: only 1
			// shows it checked, and any other value leaves it unchecked.
			if (nameCrm.equalsIgnoreCase("pipedrivecrm")||nameCrm.equalsIgnoreCase("amocrm")) {
				int checkCrm = Crm.getIntPrefsByKey(this, "cr_custom_fld");
				((CheckBoxPreference) prefSaveCustomField).setChecked(checkCrm==1);
				// The summary template receives "BCR Note" as its argument, and the result is
				// passed through Utils.trimEndingW.
				prefSaveCustomField.setSummary(Utils.trimEndingW(String.format(getString(R.string.prefs_ask_save_data_to_custom_field_summary), "BCR Note")));
				prefSaveCustomField.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						boolean checked = ((CheckBoxPreference) prefSaveCustomField).isChecked();
						Log.d(LOG_TAG, "onClick saveCustomField checked = " + checked, 3);
						// Writes 1 for checked and 2 for unchecked, so after any click the stored
						// value is nonzero.
						int newChecked = (checked) ? 1 : 2;
						Crm.savePrefsByKey(PreferencesActivity.this, "cr_custom_fld", newChecked);
						return false;
					}
				});
			} else {
				try {
					PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					group.removePreference(prefSaveCustomField);
				} catch (Exception e) {
				
				}
			}
		}
		
		Intent callingIntent = getIntent(); 
		if (callingIntent != null) {
			// With "tmp1" true, the language dialog is flagged to close this activity afterwards
			// and is opened straight away, without a click.
			boolean chekBc = callingIntent.getBooleanExtra("tmp1", false);
			if (chekBc) {
				mPref.setCloseActivityAfterDlg(true);
				mPref.showDialog(null);
			}
		}
		
	}

	/**
	 * Accepts every language value, so the filter hides nothing from the list.
	 */
	ListPreferenceMultiSelect.Filter bcrLanguagesFilter = new ListPreferenceMultiSelect.Filter() {
		@Override
		public boolean isEntryVisible(CharSequence entryValue) {
			return true; // All languages supported
		}
	};

	/**
	 * Shown when the user tries to turn the banner off below the billing threshold; the OK button
	 * only dismisses the dialog.
	 */
	private void showDialogAboutDenyShowBaner() {
		Log.d(LOG_TAG, "showDialogAboutDenyShowBaner");

		// Create out AlterDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.dlg_dont_deny_show_baner);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	/**
	 * Adds logging only; teardown is left to the superclass.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy", 3);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume", 3);
		super.onResume();
	}
}
