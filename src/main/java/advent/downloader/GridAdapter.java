/*
 * Holds downloads in the order first seen, keyed by file path, and renders each as a TextView cell
 * with its name and percent. UpdateFBData is the only way in, and it must be called on the main
 * thread, as RecyclerView's notify calls require.
 */
package advent.downloader;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download grid's adapter: a cell per download with the file's name and its progress.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.Cell> {

    private final List<FBData> items = new ArrayList<>();

    static class Cell extends RecyclerView.ViewHolder {
        final TextView text;

        Cell(View view) {
            super(view);
            // The cast needs grid_item's root view to be a TextView.
            text = (TextView) view;
        }
    }

    /**
     * Adds a download that the grid doesn't show yet, or updates the one saved to the same file.
     */
    public void UpdateFBData(FBData data) {
        for (int i = 0; i < items.size(); i++) {
            // A linear search by path. A match replaces the stored object, so a download of a file
            // already listed from disk takes over its cell.
            if (items.get(i).filepath.equals(data.filepath)) {
                items.set(i, data);
                notifyItemChanged(i);
                return;
            }
        }
        items.add(data);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Cell(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Cell cell, int position) {
        FBData data = items.get(position);
        // For a finished clip.mp4 this reads clip.mp4, a line break, then 100%.
        cell.text.setText(new File(data.filepath).getName() + "\n" + data.progress + "%");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
