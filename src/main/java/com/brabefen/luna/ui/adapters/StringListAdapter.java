package com.brabefen.luna.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

/**
 * A list dialog's rows, one line of text each. A tap hands the dialog that shows the list, the row,
 * its position and its text to the callback, as the dialog's own item lists do.
 */
public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {

    private final List<String> items;
    private final MaterialDialog.ListCallback callback;

    public StringListAdapter(List<String> items, MaterialDialog.ListCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @NonNull
    @Override
    public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new StringViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StringViewHolder holder, int position) {
        String text = items.get(position);
        holder.text.setText(text);
        holder.itemView.setOnClickListener(view -> {
            int at = holder.getBindingAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                callback.onSelection(dialogOf(view), view, at, items.get(at));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The dialog whose window holds the row: a dialog is its window's callback, and the window is
     * the one the window's root view belongs to.
     */
    @Nullable
    static MaterialDialog dialogOf(View view) {
        View root = view.getRootView();
        for (Class<?> type = root.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("mWindow");
                field.setAccessible(true);
                Object window = field.get(root);
                if (window instanceof Window && ((Window) window).getCallback() instanceof MaterialDialog) {
                    return (MaterialDialog) ((Window) window).getCallback();
                }
                return null;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    static class StringViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        StringViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
