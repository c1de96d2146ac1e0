/*
 * Builds a developer dialog that gathers text input, spinner choices and button clicks and passes
 * them to the Crisp SDK's static methods for testing. onCreateView inflates the layout, binds
 * every input and spinner, and wires each button to one private handler. Each handler reads its
 * inputs at click time and returns early if the fragment has no context. Some state outlives a
 * single click: the chosen company and event color come from onItemSelected, event data builds up
 * across clicks until setEvent uses it, and a generated token ID is kept in SharedPreferences
 * across launches.
 */
package im.crisp.client.internal.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.Employment;
import im.crisp.client.external.data.Geolocation;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Debug dialog to test features.
 */
public class DebugDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Name of the private SharedPreferences file, also used as the prefix of TOKEN_ID_KEY.
     */
    private static final String PREFERENCES_NAME = "im.crisp.client.DEBUG_PREFERENCES";
    /**
     * Holds a token ID written by setTokenId only when it generates one, removed by resetTokenId,
     * and read back in onCreateView to prefill the field.
     */
    private static final String TOKEN_ID_KEY = PREFERENCES_NAME + ".TOKEN_ID";
    /**
     * The color spinner's selected position is used as an index into this list, so the entries of
     * its string-array resource must follow this order, with position 0 giving BLACK.
     */
    private static final List<SessionEvent.Color> EVENT_COLORS = Arrays.asList(
            SessionEvent.Color.BLACK,
            SessionEvent.Color.BLUE,
            SessionEvent.Color.BROWN,
            SessionEvent.Color.GREEN,
            SessionEvent.Color.GREY,
            SessionEvent.Color.ORANGE,
            SessionEvent.Color.PINK,
            SessionEvent.Color.PURPLE,
            SessionEvent.Color.RED,
            SessionEvent.Color.YELLOW
    );

    /**
     * Static, so one instance is shared by every dialog instance and outlives each fragment; it is
     * created once in onCreate from the first fragment's context.
     */
    private static SharedPreferences preferences;

    /**
     * Set by the company spinner in onItemSelected and read by setCompany; it stays null until a
     * selection is reported.
     */
    private Company selectedCompany;
    private static Company CRISP_COMPANY;
    private static Company GOOGLE_COMPANY;
    private static final List<Company> COMPANIES;
    static {
        try {
            CRISP_COMPANY = new Company(
                    "Crisp",
                    new URL("https://crisp.chat/en/"),
                    "Give your customer experience a human touch",
                    new Employment("CTO", "Software Engineer"),
                    new Geolocation("Nantes", "FR")
            );
        } catch (MalformedURLException e) {
            Crisp.logError(Crisp.TAG, e);
        }
        try {
            GOOGLE_COMPANY = new Company(
                    "Google",
                    new URL("https://www.google.com/"),
                    "I'm Feeling Lucky",
                    new Employment("CEO", "Earth owner"),
                    new Geolocation("Palo Alto", "US")
            );
        } catch (MalformedURLException e) {
            Crisp.logError(Crisp.TAG, e);
        }
        // Position order must match the company spinner's array resource: position 0 gives
        // CRISP_COMPANY and position 1 the second company, and a company left null above sits in
        // the list as null.
        COMPANIES = Arrays.asList(CRISP_COMPANY, GOOGLE_COMPANY);
    }
    private AppCompatEditText websiteInput;
    private AppCompatEditText tokenIdInput;
    private AppCompatEditText helpdeskArticleIdInput;
    private AppCompatEditText helpdeskArticleLocaleInput;
    private AppCompatEditText helpdeskArticleCategoryInput;
    private AppCompatEditText helpdeskArticleTitleInput;
    private AppCompatEditText botScenarioInput;
    private AppCompatEditText sessionDataKeyInput;
    private AppCompatEditText sessionDataValueInput;
    private AppCompatEditText eventNameInput;
    private AppCompatEditText eventKeyInput;
    private AppCompatEditText eventValueInput;
    private AppCompatEditText segmentInput;
    private AppCompatEditText avatarInput;
    private AppCompatEditText mailInput;
    private AppCompatEditText nicknameInput;
    private AppCompatEditText phoneInput;
    /**
     * Set by the color spinner; setEvent refuses to push an event while this is null.
     */
    private SessionEvent.Color selectedColor;
    /**
     * Created lazily by addEventData and filled across several clicks; setEvent reads all entries
     * and then sets it back to null, so each pushed event starts with empty data.
     */
    private HashMap<String, Object> eventData;

    private AppCompatSpinner companySpinner;
    private AppCompatSpinner colorSpinner;

    public static DebugDialogFragment newInstance() {
        return new DebugDialogFragment();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is created later in the lifecycle, or it
        // would not apply to the dialog's window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Crisp_SDK_Dialog_Debug);

        // Initialize SharedPreferences if it's not initialized
        if (preferences == null) {
            // requireContext() works here because onCreate runs after the fragment is attached;
            // the null check keeps the first context's preferences for all later instances.
            preferences = requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before the dialog's content is set, since a window
        // feature cannot be requested after content is added. The dialog and its window must
        // exist, or requireNonNull throws.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).
                requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_debug, container, false);
        final Context context = requireContext();
        // Each spinner takes its labels from a string-array resource, and onItemSelected maps a
        // label's position to the matching static list.
        final ArrayAdapter<CharSequence> companyAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.crisp_sdk_debug_companies,
                android.R.layout.simple_spinner_item
        );
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner = view.findViewById(R.id.crisp_sdk_spinner_company);
        companySpinner.setAdapter(companyAdapter);
        // This fragment listens to both spinners, and onItemSelected tells them apart by the
        // parent view passed in.
        companySpinner.setOnItemSelectedListener(this);

        final ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.crisp_sdk_debug_event_colors,
                android.R.layout.simple_spinner_item
        );
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner = view.findViewById(R.id.crisp_sdk_spinner_event_color);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(this);

        websiteInput = view.findViewById(R.id.crisp_sdk_text_website);
        tokenIdInput = view.findViewById(R.id.crisp_sdk_text_token_id);
        // Prefills the stored token. The value is null when none was stored, which leaves the
        // field empty.
        String tokenId = preferences.getString(TOKEN_ID_KEY, null);
        tokenIdInput.setText(tokenId);
        helpdeskArticleIdInput = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_id);
        helpdeskArticleLocaleInput = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_locale);
        helpdeskArticleCategoryInput = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_category);
        helpdeskArticleTitleInput = view.findViewById(R.id.crisp_sdk_text_helpdesk_article_title);
        botScenarioInput = view.findViewById(R.id.crisp_sdk_text_bot_scenario);
        sessionDataKeyInput = view.findViewById(R.id.crisp_sdk_text_session_data_key);
        sessionDataValueInput = view.findViewById(R.id.crisp_sdk_text_session_data_value);
        eventNameInput = view.findViewById(R.id.crisp_sdk_text_event_name);
        eventKeyInput = view.findViewById(R.id.crisp_sdk_text_event_key);
        eventValueInput = view.findViewById(R.id.crisp_sdk_text_event_value);
        segmentInput = view.findViewById(R.id.crisp_sdk_text_segment);
        avatarInput = view.findViewById(R.id.crisp_sdk_text_avatar);
        mailInput = view.findViewById(R.id.crisp_sdk_text_mail);
        nicknameInput = view.findViewById(R.id.crisp_sdk_text_nickname);
        phoneInput = view.findViewById(R.id.crisp_sdk_text_phone);

        // Every handler reads its inputs only when the button is clicked, so edits made after the
        // view is built are always used.
        view.findViewById(R.id.crisp_sdk_button_helpdesk_search).setOnClickListener(v -> searchHelpdesk());
        view.findViewById(R.id.crisp_sdk_button_helpdesk_article).setOnClickListener(v -> openHelpdeskArticle());
        view.findViewById(R.id.crisp_sdk_button_message_show).setOnClickListener(v -> showMessages());
        view.findViewById(R.id.crisp_sdk_button_bot_scenario_run).setOnClickListener(v -> runBotScenario());
        view.findViewById(R.id.crisp_sdk_button_website_set).setOnClickListener(v -> setWebsite());
        view.findViewById(R.id.crisp_sdk_button_set_token_id).setOnClickListener(v -> setTokenId());
        view.findViewById(R.id.crisp_sdk_button_reset_token_id).setOnClickListener(v -> resetTokenId());
        view.findViewById(R.id.crisp_sdk_button_set_session_data).setOnClickListener(v -> setSessionData());
        view.findViewById(R.id.crisp_sdk_button_add_event_data).setOnClickListener(v -> addEventData());
        view.findViewById(R.id.crisp_sdk_button_set_event).setOnClickListener(v -> setEvent());
        view.findViewById(R.id.crisp_sdk_button_set_segment).setOnClickListener((v) -> setSegment());
        view.findViewById(R.id.crisp_sdk_button_get_session).setOnClickListener((v) -> getSessionIdentifier());
        view.findViewById(R.id.crisp_sdk_button_reset_session).setOnClickListener((v) -> resetChatSession());
        view.findViewById(R.id.crisp_sdk_button_avatar_set).setOnClickListener((v) -> setAvatar());
        view.findViewById(R.id.crisp_sdk_button_set_company).setOnClickListener((v) -> setCompany());
        view.findViewById(R.id.crisp_sdk_button_nickname_set).setOnClickListener((v) -> setNickname());
        view.findViewById(R.id.crisp_sdk_button_mail_set).setOnClickListener((v) -> setMail());
        view.findViewById(R.id.crisp_sdk_button_phone_set).setOnClickListener((v) -> setPhone());
        return view;
    }

    private void searchHelpdesk() {
        Crisp.searchHelpdesk(requireContext());
    }

    private void openHelpdeskArticle() {
        // Empty fields become empty strings. The SDK call takes the title before the category,
        // which is not the order the fields are read in.
        final String articleId = helpdeskArticleIdInput.getText().toString();
        final String locale = helpdeskArticleLocaleInput.getText().toString();
        final String category = helpdeskArticleCategoryInput.getText().toString();
        final String title = helpdeskArticleTitleInput.getText().toString();
        Crisp.openHelpdeskArticle(requireContext(), articleId, locale, title, category);
    }

    private void showMessages() {
        // Returns without effect if the fragment is detached, so no SDK call or toast happens
        // without a context.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Adds one message of each content type in turn (text, GIF, audio, file, carousel, field,
        // picker), then shows a single confirmation toast.
        Crisp.showMessage(new TextContent("This is a local text"));
        Crisp.showMessage(AnimationContent.gif("https://media0.giphy.com/media/Pt4ARBAFoiTRuIEWkZ/100.gif"));
        Crisp.showMessage(new AudioContent("https://storage.crisp.chat/users/upload/session/313b0ea3ef96b200/audio1727961399065_1x1cbad.mp3", "audio/mp3", 7));
        Crisp.showMessage(new FileContent("test_pdf.pdf", "https://ec-bievres.ac-versailles.fr/IMG/pdf/test_pdf.pdf", "application/pdf"));
        CarouselContent.Target.Action androidStoreAction = new CarouselContent.Target.Action("Android", "https://store.google.com/category/phones");
        CarouselContent.Target.Action iosStoreAction = new CarouselContent.Target.Action("iOS", "https://www.apple.com/iphone/");
        // Each carousel target gets a title, a description, two link actions and an image, and is
        // built only when the carousel is assembled.
        CarouselContent.Target.Builder usersTargetBuilder = new CarouselContent.Target.Builder("This is a local target for users", "This is a local desc. for users", Arrays.asList(androidStoreAction, iosStoreAction))
            .setImage("https://www.apple.com/v/iphone/compare/ah/images/overview/compare_iphone16_pro_max_black_titanium__dxz0z3mdtp26_large.jpg");
        CarouselContent.Target.Action androidDocsAction = new CarouselContent.Target.Action("Android", "https://developer.android.com/");
        CarouselContent.Target.Action iosDocsAction = new CarouselContent.Target.Action("iOS", "https://developer.apple.com/");
        CarouselContent.Target.Builder devsTargetBuilder = new CarouselContent.Target.Builder("This is a local target for devs", "This is a local desc. for devs", Arrays.asList(androidDocsAction, iosDocsAction))
            .setImage("https://cdn.icons.example/macos/512/xcode-2020-11-11.png");
        Crisp.showMessage(new CarouselContent("This is a local carousel", Arrays.asList(usersTargetBuilder.build(), devsTargetBuilder.build())));
        Crisp.showMessage(new FieldContent.Builder("localfield", "This is a local field", "Write what yo want...").build());
        // The Android choice opens its URL as FRAME and the iOS choice as LINK, so the picker
        // tries both action types.
        PickerContent.Choice.Action androidAction = new PickerContent.Choice.Action(PickerContent.Choice.Action.Type.FRAME, "https://developer.android.com/");
        PickerContent.Choice androidChoice = new PickerContent.Choice.Builder("android", "Android").setIcon("\uD83E\uDD16").setAction(androidAction).build();
        PickerContent.Choice.Action iosAction = new PickerContent.Choice.Action(PickerContent.Choice.Action.Type.LINK, "https://developer.apple.com/");
        PickerContent.Choice iosChoice = new PickerContent.Choice.Builder("ios", "iOS").setIcon("\uD83C\uDF4E").setAction(iosAction).build();
        Crisp.showMessage(new PickerContent.Builder("localpicker", "This is a local picker", Arrays.asList(androidChoice, iosChoice)).build());
        Toast.makeText(context, "Messages shown", Toast.LENGTH_SHORT).show();
    }

    private void runBotScenario() {
        Editable text = botScenarioInput.getText();
        // Only a null Editable is skipped, so an empty field still sends an empty string as the
        // scenario name.
        String scenarioName = text != null ? text.toString() : null;
        if (scenarioName != null) {
            Crisp.runBotScenario(scenarioName);
        }
    }

    private void setWebsite() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = websiteInput.getText();
        // The error is shown only when the Editable is null, so an empty field still reaches
        // configure as an empty string.
        String website = text != null ? text.toString() : null;
        if (website == null) {
            websiteInput.setError(getString(R.string.crisp_sdk_debug_website_error));
            return;
        }

        // The application context is passed because it outlives this dialog, which the SDK may
        // keep using after the dialog closes.
        Crisp.configure(context.getApplicationContext(), website);
        websiteInput.setError(null);
        Toast.makeText(context, "Website set", Toast.LENGTH_SHORT).show();
    }

    private void setTokenId() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Editable text = tokenIdInput.getText();
        // An empty field counts as no token. For example, a blank field generates a random UUID,
        // shows it in the field and saves it to preferences. A typed token is passed to the SDK
        // without being saved.
        String tokenId = text != null && text.length() > 0 ? text.toString() : null;
        if (tokenId == null) {
            tokenId = UUID.randomUUID().toString();
            tokenIdInput.setText(tokenId);
            preferences.edit().putString(TOKEN_ID_KEY, tokenId).apply();
        }
        Crisp.setTokenID(context, tokenId);
        Toast.makeText(context, "Token set", Toast.LENGTH_SHORT).show();
    }

    private void resetTokenId() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Clears the field and the stored key, and passes null to the SDK, so the next setTokenId
        // with a blank field generates a fresh UUID.
        tokenIdInput.setText(null);
        preferences.edit().remove(TOKEN_ID_KEY).apply();
        Crisp.setTokenID(context, null);
        Toast.makeText(context, "Token reset", Toast.LENGTH_SHORT).show();
    }

    private void setSessionData() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Editable text = sessionDataKeyInput.getText();
        // An empty field is treated as null, so both key and value must be non-empty for anything
        // to be set.
        String key = text != null && text.length() > 0 ? text.toString() : null;
        text = sessionDataValueInput.getText();
        String value = text != null && text.length() > 0 ? text.toString() : null;
        if (key != null && value != null) {
            // The value is converted in this order. "42" is set as an int, and "TRUE" or "false"
            // as a boolean, ignoring case. Anything else, such as "3.5" or "99999999999" (too
            // large for an int), fails parseInt and is set as a string.
            try {
                Crisp.setSessionInt(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                if ("true".equalsIgnoreCase(value)) {
                    Crisp.setSessionBool(key, true);
                } else if ("false".equalsIgnoreCase(value)) {
                    Crisp.setSessionBool(key, false);
                } else {
                    Crisp.setSessionString(key, value);
                }
            }
            Toast.makeText(context, "Session data set", Toast.LENGTH_SHORT).show();
            // Both fields are cleared only on success; on failure they keep their text so it can
            // be corrected.
            sessionDataKeyInput.setText(null);
            sessionDataValueInput.setText(null);
        } else {
            Toast.makeText(context, "Empty session data key and/or value", Toast.LENGTH_SHORT).show();
        }
    }

    private void addEventData() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Editable text = eventKeyInput.getText();
        String key = text != null && text.length() > 0 ? text.toString() : null;
        text = eventValueInput.getText();
        String value = text != null && text.length() > 0 ? text.toString() : null;
        if (key != null && value != null) {
            if (eventData == null) {
                // Putting a key that is already present replaces its earlier value, so only the
                // last value for each key reaches setEvent.
                eventData = new HashMap<>(1);
            }
            try {
                // Uses the same int, then boolean, then string conversion as setSessionData. For
                // example, key "count" with value "7" stores Integer 7.
                eventData.put(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                if ("true".equalsIgnoreCase(value)) {
                    eventData.put(key, true);
                } else if ("false".equalsIgnoreCase(value)) {
                    eventData.put(key, false);
                } else {
                    eventData.put(key, value);
                }
            }
            // The toast shows the raw text typed, not the converted value.
            Toast.makeText(context, "Event data set(" + key + ", " + value + ')', Toast.LENGTH_SHORT).show();
            eventKeyInput.setText(null);
            eventValueInput.setText(null);
        } else {
            Toast.makeText(context, "Event data key and/or value empty", Toast.LENGTH_SHORT).show();
        }
    }

    private void setEvent() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Editable text = eventNameInput.getText();
        String name = text != null && text.length() > 0 ? text.toString() : null;
        // Both a non-empty name and a color chosen on the spinner are needed; otherwise the
        // warning toast is shown and eventData is left in place.
        if (name != null && selectedColor != null) {
            SessionEvent event = new SessionEvent(name, selectedColor);
            if (eventData != null) {
                for (Map.Entry<String, Object> eventDatum : eventData.entrySet()) {
                    Object value = eventDatum.getValue();
                    // addEventData stores only Integer, Boolean or String values, so the String
                    // cast in the last branch holds for every entry.
                    if (value instanceof Integer) {
                        event.setInt(eventDatum.getKey(), (int) value);
                    } else if (value instanceof Boolean) {
                        event.setBool(eventDatum.getKey(), (boolean) value);
                    } else {
                        event.setString(eventDatum.getKey(), (String) value);
                    }
                }
            }
            Crisp.pushSessionEvent(event);
            Toast.makeText(context, "Event set", Toast.LENGTH_SHORT).show();
            eventNameInput.setText(null);
            // The name field is cleared and eventData is dropped after the push, while the
            // selected color is kept for the next event.
            eventData = null;
        } else {
            Toast.makeText(context, "Empty event name and/or color", Toast.LENGTH_SHORT).show();
        }
    }

    private void setSegment() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = segmentInput.getText();
        // Only a null Editable triggers the error, so an empty field sets an empty segment.
        String segment = text != null ? text.toString() : null;
        if (text == null) {
            segmentInput.setError(getString(R.string.crisp_sdk_debug_segment_error));
            return;
        }

        Crisp.setSessionSegment(segment);
        segmentInput.setError(null);
        Toast.makeText(context, "Segment set", Toast.LENGTH_SHORT).show();
    }

    private void getSessionIdentifier() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // String concatenation prints "null" if the SDK returns no identifier.
        Toast.makeText(context, "Get Chat Session " + Crisp.getSessionIdentifier(context), Toast.LENGTH_SHORT).show();
    }

    private void resetChatSession() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The toast is shown before the reset is requested, and the reset gets the application
        // context.
        Toast.makeText(context, "Reset Chat Session", Toast.LENGTH_SHORT).show();
        Crisp.resetChatSession(context.getApplicationContext());
    }

    private void setAvatar() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = avatarInput.getText();
        String avatar = text != null ? text.toString() : null;
        // When the Editable is null, short-circuiting skips the SDK call. Otherwise the boolean
        // returned by setUserAvatar decides whether the error is shown.
        if (text == null || !Crisp.setUserAvatar(avatar)) {
            avatarInput.setError(getString(R.string.crisp_sdk_debug_avatar_error));
            return;
        }

        Crisp.setUserAvatar(avatar);
        avatarInput.setError(null);
        Toast.makeText(context, "Avatar set", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when a company was passed to the SDK. The click listener ignores the
     * result.
     */
    private boolean setCompany() {
        if (getContext() == null) {
            return false;
        }
        if (selectedCompany != null) {
            Crisp.setUserCompany(selectedCompany);
            return true;
        }
        // Shown when no company has been reported by the spinner yet, and nothing is sent.
        Toast.makeText(getContext(), "No company selected, cancel", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void setMail() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = mailInput.getText();
        String mail = text != null ? text.toString() : null;
        // The boolean from setUserEmail decides whether the field shows the error or has it
        // cleared and confirms with a toast.
        if (text == null || !Crisp.setUserEmail(mail)) {
            mailInput.setError(getString(R.string.crisp_sdk_debug_mail_error));
            return;
        }

        mailInput.setError(null);
        Toast.makeText(context, "Mail set", Toast.LENGTH_SHORT).show();
    }

    private void setNickname() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = nicknameInput.getText();
        String nickname = text != null ? text.toString() : null;
        // Only a null Editable is rejected, so an empty nickname is passed to the SDK.
        if (text == null) {
            nicknameInput.setError(getString(R.string.crisp_sdk_debug_nickname_error));
            return;
        }

        Crisp.setUserNickname(nickname);
        nicknameInput.setError(null);
        Toast.makeText(context, "Nickname set", Toast.LENGTH_SHORT).show();
    }

    private void setPhone() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Editable text = phoneInput.getText();
        String phone = text != null ? text.toString() : null;
        // Works like setMail. The SDK's boolean result decides between showing the error and
        // showing the confirmation toast.
        if (text == null || !Crisp.setUserPhone(phone)) {
            phoneInput.setError(getString(R.string.crisp_sdk_debug_phone_error));
            return;
        }

        phoneInput.setError(null);
        Toast.makeText(context, "Phone set", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both checks run independently, and the position indexes the matching static list. For
        // example, position 1 on the color spinner selects BLUE.
        if (parent.equals(companySpinner)) {
            selectedCompany = COMPANIES.get(position);
        }
        if (parent.equals(colorSpinner)) {
            selectedColor = EVENT_COLORS.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
