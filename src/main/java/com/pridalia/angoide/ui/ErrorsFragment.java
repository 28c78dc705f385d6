package com.pridalia.angoide.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.widgets.SourceCodeEditText;
import com.pridalia.angoide.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors that a build, lint or gofmt left: a dialog on a phone, a pane on a large screen.
 * Choosing a row with a line moves the editor's cursor there.
 */
public class ErrorsFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public static class ErrorEntry {
        public final File file;
        public final int line;
        public final int column;
        public final boolean isError;
        public final String description;

        public ErrorEntry(File file, int line, int column, boolean isError, String description) {
            this.file = file;
            this.line = line;
            this.column = column;
            this.isError = isError;
            this.description = description;
        }

        /**
         * "main.go:5:2: undefined: x"; -1 leaves out a line or column, and no file leaves only the
         * description.
         */
        @Override
        public String toString() {
            if (file == null) {
                return description;
            }
            return file.getName() + (line >= 0 ? ":" + line : "") + (column >= 0 ? ":" + column : "")
                    + ": " + description.trim();
        }
    }

    public List<ErrorEntry> errors = new ArrayList<>();
    private ArrayAdapter<ErrorEntry> adapter;

    public static ErrorsFragment newInstance() {
        return new ErrorsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, as ExecuteFragment is, so that the rows outlive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(R.string.errors);
        }
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        refresh();
        return list;
    }

    public void refresh() {
        adapter.clear();
        adapter.addAll(errors);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ErrorEntry entry = adapter.getItem(position);
        if (entry.line < 0) {
            return;
        }
        SourceCodeEditText editor = ((MainActivity)getActivity()).getCurrentFragment().editor;
        // indexOfLine gives the newline before the row, except for the first row.
        int start = entry.line > 1 ? Utils.indexOfLine(editor.getText().toString(), entry.line - 1) + 1 : 0;
        editor.setSelection(start + Math.max(entry.column - 1, 0));
        editor.requestFocus();
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Closing the dialog only hides it: the fragment stays, and getDialog().show() shows it again.
     * dismiss() still removes it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
