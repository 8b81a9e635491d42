// Stand-in for the folder chooser library ar.com.daidalos.afiledialog, which no registry serves:
// only what MainActivity calls. It lists a folder, opens sub-folders, picks a folder (folder mode) or a file.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog extends Dialog
{
    public interface OnFileSelectedListener
    {
        void onFileSelected(Dialog source, File file);
        /**
         * This stub never calls this overload: select always passes only the chosen file, and the
         * stub has no way to create a file, which is when the library uses it.
         */
        void onFileSelected(Dialog source, File folder, String name);
    }

    private List<OnFileSelectedListener> listeners = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Button btnSeleccionar;
    private File current;
    private boolean folderMode;

    public FileChooserDialog(Context context, String folder)
    {
        super(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                File file = (position == 0) ? current.getParentFile() : new File(current, adapter.getItem(position));
                if((file == null) || file.isDirectory())
                    open((file == null) ? current : file);
                else
                    select(file);
            }
        });

        btnSeleccionar = new Button(context);
        btnSeleccionar.setText("Seleccionar");
        btnSeleccionar.setVisibility(View.GONE);
        btnSeleccionar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                select(current);
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(btnSeleccionar);
        layout.addView(list);
        setContentView(layout);
        open(new File(folder));
    }

    public void setFolderMode(boolean folderMode)
    {
        this.folderMode = folderMode;
        btnSeleccionar.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        open(current);
    }

    public void addListener(OnFileSelectedListener listener)
    {
        listeners.add(listener);
    }

    private void open(File folder)
    {
        current = folder;
        setTitle(folder.getAbsolutePath());
        adapter.clear();
        adapter.add("..");
        File[] files = folder.listFiles();
        if(files == null)
            return;
        for(File file : files)
            if(!folderMode || file.isDirectory())
                adapter.add(file.getName());
    }

    private void select(File file)
    {
        for(OnFileSelectedListener listener : listeners)
            listener.onFileSelected(this, file);
    }
}
