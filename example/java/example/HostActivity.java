/*
 * Example: the Activity of a host app that uses the chat library. It configures the library with a
 * website of the stand-in servers (stubs/), sets the user's email, and opens the chat from a button.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

public class HostActivity extends Activity {

    /** A website of the stand-in's data (stubs/data/websites.json). */
    static final String WEBSITE_ID = "42ee9a5b-0000-4000-8000-stand-in-web";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, before the button exists, so the library is configured before the
        // chat can be opened.
        Crisp.configure(getApplicationContext(), WEBSITE_ID);
        Crisp.setUserEmail("jane.doe@example.com");

        final Button openChat = new Button(this);
        openChat.setText("Chat with us");
        // An explicit intent. ExampleRun reads it back to build the chat activity.
        openChat.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)));
        // The button is the whole content view, which ExampleRun relies on when it clicks child 0.
        setContentView(openChat);
    }
}
