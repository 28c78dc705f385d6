package com.pridalia.angoide.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.widgets.SourceCodeEditText;
import com.pridalia.angoide.utils.CodeHandle;
import com.pridalia.angoide.utils.Utils;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The editor of one file, which the Go actions work on. The activity's title is the file's tab
 * label.
 */
public class CodeFragment extends Fragment {
    public enum Action {
        RUN, BUILD, GOLINT, GOFMT
    }

    CodeHandle handle;
    SourceCodeEditText editor;
    boolean hasErrors;

    public static CodeFragment newInstance(CodeHandle handle) {
        CodeFragment fragment = new CodeFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("handle", handle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so that hasErrors, and with it the Errors menu item, outlives a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handle = getArguments().getParcelable("handle");
        editor = (SourceCodeEditText)inflater.inflate(R.layout.fragment_code, container, false);
        // A recreated editor keeps its own text, so the file is read only on the first creation.
        if (savedInstanceState == null) {
            load();
        }
        return editor;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Added after the editor has restored its text, so that only the user's edits mark it dirty.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setDirty(true);
            }
        });
        setDirty(handle.dirty);
    }

    /**
     * Shows the file as it is on disk; a file that doesn't exist yet gives an empty editor.
     */
    final void load() {
        try {
            editor.setTextAndRefresh(handle.file.exists() ? FileUtils.readFileToString(handle.file, "UTF-8") : "");
            setDirty(false);
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Error: " + e, Toast.LENGTH_LONG).show();
        }
    }

    public final void save() {
        try {
            FileUtils.writeStringToFile(handle.file, editor.getText().toString(), "UTF-8");
            setDirty(false);
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Error: " + e, Toast.LENGTH_LONG).show();
        }
    }

    private void setDirty(boolean dirty) {
        handle.dirty = dirty;
        getActivity().setTitle(Utils.getTabLabel(getActivity(), handle.file, dirty));
    }

    /**
     * Called whenever a command has ended; the command may have rewritten the file (gofmt -w).
     */
    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
        if (!handle.dirty) {
            load();
        }
    }
}
