/*
 * Keeps app-wide state on the Application object: store, printer and receipt settings read from
 * SharedPreferences, number and date formats derived from them, and objects one caller selects for
 * another to read. onCreate prepares these in order: date formats, the MovingAverageSettings
 * singleton labelled with the device's ANDROID_ID, empty report files, preferences,
 * RequestManager, a Gson limited to @Expose fields with its own date format, Firebase Remote
 * Config, Clarity and a forced light theme. loadPreferences fills the amount and quantity formats
 * that parseMoney, parseQuantity and newQuantityFormat use, so those need it to have run first.
 */
package com.rallalin.ireap;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import app.registration.RequestManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.ClarityConfig;
import com.microsoft.clarity.models.LogLevel;
import com.rallalin.ireap.model.Account;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Sales;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class iReapApplication extends androidx.multidex.MultiDexApplication{
	
	private static final String TAG = "iReapApplication";
	
	private String storeName;
	private double taxRate;
	private String currency; 
	private String negativeStock = "Allow";
	private String printerAddress;
	private String printerModel;
	private String printerBTAddress = "";
	private String printerBTName;
	/**
	 * All three dates start as the moment this object was created and keep that value until a
	 * caller sets them.
	 */
	private Date startDate = new Date();
    private Date endDate = new Date();
    private Date reportDate = new Date();
    private String storeCode;
    private String discountPassword = "";
    private boolean syncEnabled = true;
    private String analyticsId = "UA-XXXXXXXX-X";
    
    private boolean printBarcode = false;
    private boolean printCustomerName = false;
    private boolean printItemDescription = false;
    private boolean printTotal = false;
    
    /**
     * The two DecimalFormats stay null until loadPreferences runs, and the two date formats until
     * onCreate runs.
     */
    private DecimalFormat quantityFormat;
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    /**
     * These selection fields only pass objects between callers: one sets a value, another reads it
     * later, and it stays until replaced for as long as this Application object lives.
     */
    private Sales selectedSales;
    private Sales currentSales;
    
    /**
     * These lists are handed between callers the same way and stay null until their setter is
     * called.
     */
    private List itemList;
    private List importedPartners;
    private List importMessages;
    
    private Article selectedArticle;
    private Category selectedCategory;
    private GoodReceipt selectedGoodReceipt;
    private ObroVo selectedObroVo;
    private Partner selectedPartner;
    private Account selectedAccount;

    private Gson gson;
    
    public iReapApplication(){
	}
	
	/**
	 * Draws a number from 1 to 999999999 and keeps only its last three digits, zero-padded,
	 * because integer digits are both capped and floored at three: 123456789 gives "789" and 5000
	 * gives "000". Only 1000 different codes exist, so repeats are possible.
	 */
	public String generateRandomCode() {
		NumberFormat format = NumberFormat.getIntegerInstance();
		format.setMaximumIntegerDigits(3);
		format.setMinimumIntegerDigits(3);
		return format.format(new Random().nextInt(999999999) + 1);
	}
	
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}
	
	public List getImportedPartners() {
		return importedPartners;
	}
	
	public void setImportedPartners(List importedPartners) {
		this.importedPartners = importedPartners;
	}
	
	public List getItemList() {
		return itemList;
	}
	
	public void setItemList(List itemList) {
		this.itemList = itemList;
	}
	
	public List getImportMessages() {
		return importMessages;
	}
	
	public void setImportMessages(List importMessages) {
		this.importMessages = importMessages;
	}
	
    public Date getStartDate() {
		return startDate;
	}
    
    public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}	
    
    public Date getReportDate(){
    	return reportDate;
    }
    
    public void setReportDate(Date reportDate){
    	this.reportDate = reportDate;
    }
	
    public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public DecimalFormat getQuantityFormat() {
		return quantityFormat;
	}
	
	public void setQuantityFormat(DecimalFormat quantityFormat) {
		this.quantityFormat = quantityFormat;
	}

	/**
	 * The unit shown after a quantity being edited (QuantityEditDialog).
	 */
	public String getUnitLabel() {
		return getString(R.string.unit_label);
	}
	
	public DecimalFormat getAmountFormat() {
		return amountFormat;
	}
	
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	public SimpleDateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}
	
	public void setAmountFormat(DecimalFormat amountFormat) {
		this.amountFormat = amountFormat;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public Article getSelectedArticle() {
		return selectedArticle;
	}
	
	public void setSelectedArticle(Article selectedArticle) {
		this.selectedArticle = selectedArticle;
	}	
		
	public Sales getSelectedSales(){
		return selectedSales;
	}
	
	public void setSelectedSales(Sales sales){
		this.selectedSales = sales;
	}	
	
	public Sales getCurrentSales(){
		return currentSales;
	}
	
	public void setCurrentSales(Sales sales){
		this.currentSales = sales;
	}	
	
	public Category getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(Category selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	public GoodReceipt getSelectedGoodReceipt(){
		return selectedGoodReceipt;
	}
	
	public void setSelectedGoodReceipt(GoodReceipt goodReceipt){
		this.selectedGoodReceipt = goodReceipt;
	}
	
	public ObroVo getSelectedObroVo(){
		return selectedObroVo;
	}
	
	public void setSelectedObroVo(ObroVo obroVo){
		this.selectedObroVo = obroVo;
	}
	
	public Account getSelectedAccount(){
		return selectedAccount;
	}
	
	public void setSelectedAccount(Account account){
		this.selectedAccount = account;
	}
	
	public Partner getSelectedPartner() {
		return selectedPartner;
	}

	public void setSelectedPartner(Partner selectedPartner) {
		this.selectedPartner = selectedPartner;
	}
		
	public String getNegativeStock() {
		return negativeStock;
	}
	
	public void setNegativeStock(String negativeStock) {
		this.negativeStock = negativeStock;
	}
	
	public String getReceiptTitle() {
		return receiptTitle;
	}
	
	public void setReceiptTitle(String receiptTitle) {
		this.receiptTitle = receiptTitle;
	}
	
	/**
	 * Receipt options and store details start with these defaults, and loadPreferences overwrites
	 * each one that has a stored value.
	 */
	private String receiptTitle = "";
	private boolean printItemCode = true;
	private boolean printStoreTax = false;
	private boolean printStoreAddress = false;
	private boolean printNote = false;
	private boolean printCustomerAddress = false;
	private boolean printLogo = false;
	private boolean printedDate = false;
	private boolean qtyPopUp = true;
	
	private String storeTax = "";
	private String storeStreet = "";
	private String storeCity = "";
	private String storeState = "";
	private String storeCountry = "";
	private String storePhone = "";

	public String getStorePhone() {
		return storePhone;
	}
	
	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}
	
	public boolean isPrintedDate() {
		return printedDate;
	}
	
	public void setPrintedDate(boolean printedDate) {
		this.printedDate = printedDate;
	}
	
	/**
	 * No setting names a POS or a salesperson, so the receipt layouts that ask for them leave
	 * those lines out.
	 */
	public boolean isPrintPos() {
		return false;
	}
	
	public String getPosName() {
		return "";
	}
	
	public boolean isShowSalesperson() {
		return false;
	}
	
	public String getSalespersonName() {
		return "";
	}
	
	public String getStoreTax() {
		return storeTax;
	}
	
	public void setStoreTax(String storeTax) {
		this.storeTax = storeTax;
	}
	
	public String getStoreCity() {
		return storeCity;
	}
	
	public void setStoreCity(String storeCity) {
		this.storeCity = storeCity;
	}
	
	public String getStoreState() {
		return storeState;
	}
	
	public void setStoreState(String storeState) {
		this.storeState = storeState;
	}
	
	public String getStoreStreet() {
		return storeStreet;
	}
	
	public void setStoreStreet(String storeStreet) {
		this.storeStreet = storeStreet;
	}
	
	public String getStoreCountry() {
		return storeCountry;
	}
	
	public void setStoreCountry(String storeCountry) {
		this.storeCountry = storeCountry;
	}
	
	
	public boolean isPrintNote() {
		return printNote;
	}
	
	public void setPrintNote(boolean printNote) {
		this.printNote = printNote;
	}
	
	public boolean isPrintStoreAddress() {
		return printStoreAddress;
	}
	
	public void setPrintStoreAddress(boolean printStoreAddress) {
		this.printStoreAddress = printStoreAddress;
	}
	
	public boolean isPrintCustomerAddress() {
		return printCustomerAddress;
	}
	
	public void setPrintCustomerAddress(boolean printCustomerAddress) {
		this.printCustomerAddress = printCustomerAddress;
	}
	
	public boolean isQtyPopUp() {
		return qtyPopUp;
	}
	
	public void setQtyPopUp(boolean qtyPopUp) {
		this.qtyPopUp = qtyPopUp;
	}
	
	public boolean isPrintLogo() {
		return printLogo;
	}
	
	public void setPrintLogo(boolean printLogo) {
		this.printLogo = printLogo;
	}
	
	public boolean isPrintItemCode() {
		return printItemCode;
	}
	
	public void setPrintItemCode(boolean printItemCode) {
		this.printItemCode = printItemCode;
	}
	
	public boolean isPrintStoreTax() {
		return printStoreTax;
	}
	
	public void setPrintStoreTax(boolean printStoreTax) {
		this.printStoreTax = printStoreTax;
	}
	
	public boolean isPrintBarcode() {
		return printBarcode;
	}
	
	public boolean isPrintCustomerName() {
		return printCustomerName;
	}
	
	public boolean isPrintItemDescription() {
		return printItemDescription;
	}
	
	public boolean isPrintTotal() {
		return printTotal;
	}
	
	public void setPrintBarcode(boolean printBarcode) {
		this.printBarcode = printBarcode;
	}
	
	public void setPrintCustomerName(boolean printCustomerName) {
		this.printCustomerName = printCustomerName;
	}
	
	public void setPrintItemDescription(boolean printItemDescription) {
		this.printItemDescription = printItemDescription;
	}
	
	public void setPrintTotal(boolean printTotal) {
		this.printTotal = printTotal;
	}

	public String getDiscountPassword() {
		return discountPassword;
	}
	
	public void setDiscountPassword(String discountPassword) {
		this.discountPassword = discountPassword;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public double getTaxRate() {
		return taxRate;
	}
	
	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
	
	public String getPrinterAddress() {
		return printerAddress;
	}
	
	public void setPrinterAddress(String printerAddress) {
		this.printerAddress = printerAddress;
	}
	
	public String getPrinterModel() {
		return printerModel;
	}
	
	public void setPrinterModel(String printerModel) {
		this.printerModel = printerModel;
	}
	
	public String getPrinterBTAddress() {
		return printerBTAddress;
	}
	
	public void setPrinterBTAddress(String printerBTAddress) {
		this.printerBTAddress = printerBTAddress;
	}
	
	public String getPrinterBTName() {
		return printerBTName;
	}
	
	public void setPrinterBTName(String printerBTName) {
		this.printerBTName = printerBTName;
	}
	
	public void setStoreCodeName(String storeCode) {
		this.storeCode = storeCode;
	}
	
	/* This class is the starting point of the application */
	@Override
	public void onCreate() {
		Log.v(getClass().getName(), "starting iReap ...");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// The singleton must exist before loadPreferences, which writes digit counts and the
		// costing method into it, and before Clarity reads its label.
		MovingAverageSettings.initInstance();
		// A failure reading ANDROID_ID is ignored, leaving the label as initInstance set it, and
		// startup goes on.
		try {
			MovingAverageSettings.getInstance().setLabel(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		}catch (Exception ex) {}
		
		createReportFiles();
		loadPreferences();
		
		RequestManager.initialize(this);
		
		GsonBuilder builder = new GsonBuilder();
		// Only fields annotated with @Expose are read or written, so a new model field is left out
		// of JSON until it carries that annotation.
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				// A new SimpleDateFormat per call means no instance of that non-thread-safe class
				// is shared between calls. The pattern has no zone, so text is read in the
				// device's default time zone; a JSON object or array instead of a string, or a
				// date without its time part, fails with JsonParseException.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				if (!(json instanceof JsonPrimitive)) {
					throw new JsonParseException("The date should be a string value");
				}
				try {
					return format.parse(json.getAsString());
				} catch (ParseException e) {
					throw new JsonParseException(e);
				}				
			}
		});
		
		builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				// Uses the same pattern the deserializer reads, so a Date survives a round trip to
				// the second while its milliseconds are dropped.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				if (src == null) {
					return null;
				}
				return new JsonPrimitive(format.format(src.getTime()));
			}			
		});

		gson = builder.create();
		
		//Firebase Remote Config
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// By default remote values may be fetched at most once every 120 seconds, and the XML
		// defaults apply until a fetched set is activated.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(120)
				.build();
		remoteConfig.setConfigSettingsAsync(configSettings);
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

		// This per-call interval of 60 seconds replaces the 120 set above for this one fetch.
		long cacheExpiration = 60;

		// activate() is called only when the completion task succeeds. On failure nothing further happens
		// here.
		remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task task) {
				if (task.isSuccessful()) {
					remoteConfig.activate();
				}
			}
		});

		// Clarity takes the same device label as MovingAverageSettings as its user id, and its
		// logging is switched off.
		final ClarityConfig clarityConfig = new ClarityConfig("YOUR_CLARITY_PROJECT_ID");
		clarityConfig.setUserId(MovingAverageSettings.getInstance().getLabel());
		clarityConfig.setLogLevel(LogLevel.None);

		Clarity.initialize(getApplicationContext(), clarityConfig);

		//disable dark mode
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		super.onCreate();
	}
	
	private void createReportFiles() {
		// Eleven CSV report names, all kept directly in the app's private files directory.
		String filename[] = {"salesreport.csv", "salesreportperday.csv", "paymentreport.csv", "paymentreportperday.csv", "inventoryreport.csv", "profitreport.csv",
				"profitreportperday.csv", "purchasereport.csv", "purchasereportperday.csv", "customersales.csv", "customersalesdetail.csv"};
		for (int i = 0; i < filename.length; i++) {
			// Files that already exist are made readable by every user, not only the owner, and
			// missing ones are created empty. A creation failure is logged and the loop moves on
			// to the next name.
			File f = new File(getFilesDir() +  File.separator + filename[i]);
			f.setReadable(true, false);
			if (!f.exists()) try {
		            f.createNewFile();
		        } catch (Exception e) {
		        	Log.e(getClass().getName(), "cannot create file: " + getFilesDir() + File.separator + filename[i], e);
		        }			
		}
	}
	
	public void loadPreferences() {
		// Each setting below falls back to its declared default when the key is absent or, where
		// the exception is caught, when the stored value has the wrong type or does not parse;
		// those caught errors are only logged.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String storeName = "Store";		
		if (prefs.contains("storeName")){
			storeName = prefs.getString("storeName", "Store");
		}
		
		Log.v(getClass().getName(), "Store: " + storeName);
		setStoreName(storeName);
		
		// The decimal count is stored as a string, and an empty one is written back as "0" so
		// later loads parse it. A stored "2" sets both minimum and maximum fraction digits, so 3.5
		// shows as 3.50 and 3.456 rounds to 3.46; a value that fails to parse leaves 0 decimals.
		Long fractionDigitsAmount = 0L;		
		try {
			if (prefs.contains("amountDecimalPoint")) {
				String decimal = prefs.getString("amountDecimalPoint", "0");
				if (decimal == null || decimal.isEmpty()) {
					prefs.edit().putString("amountDecimalPoint", "0").apply();
					decimal = "0";
				}
				fractionDigitsAmount = Long.parseLong(decimal);
			}
		}catch(ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}catch(NumberFormatException ex) {
			Log.e(getClass().getName(), "parse error");
		}

		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMaximumFractionDigits(fractionDigitsAmount.intValue());
		amountFormat.setMinimumFractionDigits(fractionDigitsAmount.intValue());					
		setAmountFormat(amountFormat);
		// The same digit count is also copied into MovingAverageSettings.
		MovingAverageSettings.getInstance().setAmountDigits(fractionDigitsAmount.intValue());
			
		// Quantities follow the same rules as amounts under their own key, and their digit count
		// also goes to MovingAverageSettings.
		Long fractionDigitsQuantity = 0L;
		try {
			if (prefs.contains("quantityDecimalPoint")) {
				String decimal = prefs.getString("quantityDecimalPoint", "0");
				if (decimal == null || decimal.isEmpty()) {
					prefs.edit().putString("quantityDecimalPoint", "0").apply();
					decimal = "0";
				}
				fractionDigitsQuantity = Long.parseLong(decimal);
			}
		}catch(ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}catch(NumberFormatException ex) {
			Log.e(getClass().getName(), "parse error");
		}
		DecimalFormat quantityFormat = new DecimalFormat();
		quantityFormat.setMaximumFractionDigits(fractionDigitsQuantity.intValue());
		quantityFormat.setMinimumFractionDigits(fractionDigitsQuantity.intValue());				
		setQuantityFormat(quantityFormat);
		MovingAverageSettings.getInstance().setQuantityDigits(fractionDigitsQuantity.intValue());	
		
		String currency = "IDR";
		try {
			// Currency, costing method and negative stock are read without a contains check and
			// rely on getString's default when the key is absent.
			currency = prefs.getString("currency", "IDR");
		} catch (ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}
		setCurrency(currency);
		getCurrency();
		
		// The preference holds a percentage and is kept as a fraction: "10" becomes about 0.1. The
		// division happens in float before widening to double, so the rate carries float
		// precision. A present but empty value is reset to "0", and non-numeric text leaves the
		// rate at 0.
		Float taxRate = 0.0f;
		try {
			String tax = prefs.getString("taxRate", "0");
			if (tax == null || tax.isEmpty()) {
				prefs.edit().putString("taxRate", "0").apply();
				tax = "0";
			}
			taxRate = Float.parseFloat(tax);
		} catch (ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}catch(NumberFormatException ex) {
			Log.e(getClass().getName(), "parse error");
		}
		setTaxRate(taxRate/100);
		
		String costingMethod = "Moving Average";
		try {
			costingMethod = prefs.getString("costingMethod", "Moving Average");
		} catch (ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}
		MovingAverageSettings.getInstance().setCostingMethod(costingMethod);
		
		String negativeStock = "Allow";
		try {
			negativeStock = prefs.getString("negativeStock", "Allow");
		} catch (ClassCastException ex) {
			Log.e(getClass().getName(), "casting error");
		}
		setNegativeStock(negativeStock);
		
		String printerAddress = "0.0.0.0";		
		if (prefs.contains("printerAddress")){
			printerAddress = prefs.getString("printerAddress", "0.0.0.0");
		}
		
		setPrinterAddress(printerAddress);
		
		String printerModel = "NONE";		
		if (prefs.contains("printerModel")){
			printerModel = prefs.getString("printerModel", "NONE");
		}
		
		setPrinterModel(printerModel);
		
		String printerBTName = "T9 BT Printer";		
		if (prefs.contains("printerBTName")){
			printerBTName = prefs.getString("printerBTName", "T9 BT Printer");
		}
		
		setPrinterBTName(printerBTName);
		
		String printerBTAddress = "";		
		if (prefs.contains("printerBTAddress")){
			printerBTAddress = prefs.getString("printerBTAddress", "");
		}
		
		setPrinterBTAddress(printerBTAddress);
		
		String receiptTitle = "";		
		if (prefs.contains("receiptTitle")){
			receiptTitle = prefs.getString("receiptTitle", "");
		}
		
		setReceiptTitle(receiptTitle);
		
		// Boolean flags are read the same way; item code printing and the quantity pop-up default
		// to on, and the other flags default to off.
		boolean printItemCode = true;
		if (prefs.contains("printItemCode")){
			printItemCode = prefs.getBoolean("printItemCode", true);
		}
		
		setPrintItemCode(printItemCode);
		
		boolean printStoreTax = false;
		if (prefs.contains("printStoreTax")){
			printStoreTax = prefs.getBoolean("printStoreTax", false);
		}
		
		setPrintStoreTax(printStoreTax);
		
		boolean printStoreAddress = false;
		if (prefs.contains("printStoreAddress")){
			printStoreAddress = prefs.getBoolean("printStoreAddress", false);
		}
		
		setPrintStoreAddress(printStoreAddress);
		
		boolean printNote = false;
		if (prefs.contains("printNote")){
			printNote = prefs.getBoolean("printNote", false);
		}
		
		setPrintNote(printNote);
		
		boolean printLogo = false;
		if (prefs.contains("printLogo")){
			printLogo = prefs.getBoolean("printLogo", false);
		}
		
		setPrintLogo(printLogo);
		
		boolean printCustomerAddress = false;
		if (prefs.contains("printCustomerAddress")){
			printCustomerAddress = prefs.getBoolean("printCustomerAddress", false);
		}
		
		setPrintCustomerAddress(printCustomerAddress);

		String encrypt = "";
		if (prefs.contains("discountPassword")){
			encrypt = prefs.getString("discountPassword", "");
		}

		// An empty stored value is used as it is, and any other value goes through
		// AppUtils.decodeReversed before it becomes the discount password.
		if (encrypt.isEmpty()) {
			setDiscountPassword(encrypt);
		}else {
			String password = AppUtils.decodeReversed(encrypt);
			setDiscountPassword(password);
		}
		
		String storeTax = "";
		if (prefs.contains("storeTax")){
			storeTax = prefs.getString("storeTax", "");
		}
		
		setStoreTax(storeTax);
		
		String storeStreet = "";
		if (prefs.contains("storeStreet")){
			storeStreet = prefs.getString("storeStreet", "");
		}
		
		setStoreStreet(storeStreet);
		
		String storeCity = "";
		if (prefs.contains("storeCity")){
			storeCity = prefs.getString("storeCity", "");
		}
		
		setStoreCity(storeCity);
		
		String storeState = "";
		if (prefs.contains("storeState")){
			storeState = prefs.getString("storeState", "");
		}
		
		setStoreState(storeState);
		
		String storeCountry = "";
		if (prefs.contains("storeCountry")){
			storeCountry = prefs.getString("storeCountry", "");
		}
		
		setStoreCountry(storeCountry);	
		
		String storePhone = "";
		if (prefs.contains("storePhone")){
			storePhone = prefs.getString("storePhone", "");
		}
		
		setStorePhone(storePhone);
		
		boolean printedDate = false;
		if (prefs.contains("printedDate")){
			printedDate = prefs.getBoolean("printedDate", false);
		}
		
		setPrintedDate(printedDate);
		
		boolean qtyPopUp = true;
		if (prefs.contains("qtyPopUp")){
			qtyPopUp = prefs.getBoolean("qtyPopUp", true);
		}
		
		setQtyPopUp(qtyPopUp);
	}
		
	public double parseMoney(String text) throws Exception{
		double amount = 0.0;
		try {		
			// DecimalFormat reads from the start of the text and stops at the first character it
			// cannot use, so "12abc" gives 12; only text with no usable number at its start throws
			// ParseException and reaches the fallback.
			amount = getAmountFormat().parse(text).doubleValue();
		}catch(ParseException ex) {
			Log.e(getClass().getName(), "double parse error: " + text);
			try {
				// Double.parseDouble uses a fixed syntax that does not follow the locale. Text
				// that fails both parsers, such as "abc", ends in a plain Exception naming the
				// text.
				amount = Double.parseDouble(text);
			}catch(NumberFormatException nfe) {
				Log.e(getClass().getName(), "local double parse error: " + text);
				throw new Exception("Failed parsing text to money, text: " + text);
			}
		}
		return amount;
	}
	
	/**
	 * Works exactly like parseMoney, with the quantity format and its own error message.
	 */
	public double parseQuantity(String text) throws Exception{
		double quantity = 0.0;
		try {		
			quantity = getQuantityFormat().parse(text).doubleValue();
		}catch(ParseException ex) {
			Log.e(getClass().getName(), "double parse error: " + text);
			try {
				quantity = Double.parseDouble(text);
			}catch(NumberFormatException nfe) {
				Log.e(getClass().getName(), "local double parse error: " + text);
				throw new Exception("Failed parsing text to quantity, text: " + text);
			}
		}
		return quantity;
	}
	
	public DecimalFormat newQuantityFormat() {
		// A new format copies only the fraction digits of the shared one and turns grouping off,
		// so 1234.5 with one quantity digit is written with no grouping separator. Callers may
		// change it without touching quantityFormat.
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(quantityFormat.getMaximumFractionDigits());
		format.setMinimumFractionDigits(quantityFormat.getMinimumFractionDigits());
		format.setGroupingUsed(false);
		return format;
	}

	public Gson getGson() {
		// Returns the Gson built in onCreate; before that it is null.
		return gson;
	}
}
