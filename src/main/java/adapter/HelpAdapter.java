/*
 * Lists help-centre questions by title and opens a question when its row is tapped. Each row's
 * click handler asks its holder to open the question at the row's current position. A question
 * with an empty URL starts HelpCenterActivity with its id and title. Any other question starts
 * HelpCenterUrlActivity with the URL, title and id as extras.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.HelpCenterActivity;
import com.teltatro.alley.HelpCenterUrlActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.HelpResponse;

import util.CallerTag;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "HelpAdapter";


    private BaseActivity activity;

    private ArrayList<HelpResponse.Question> questions;

    public HelpAdapter(BaseActivity activity, List<HelpResponse.Question> questions) {
        this.activity = activity;
        // Copied, so this list is never null here and later changes to the caller's list do not
        // appear.
        this.questions = new ArrayList<>(questions);
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_item, parent, false);
        HelpViewHolder holder = new HelpViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        if (questions != null) {
            return questions.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HelpViewHolder) {
            HelpViewHolder viewHolder = (HelpViewHolder)holder;
            viewHolder.titleView.setText(questions.get(position).getTitle());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a row that moved after binding still
                    // opens its own question.
                    viewHolder.openQuestion(holder.getAdapterPosition());
                }
            });
        }
    }


    private class HelpViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HelpViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_text);
        }

        public void openQuestion(int position) {

            String url = questions.get(position).getUrl();
            Logger.log(TAG, CallerTag.get()+url);

            // The URL must be non-null; an empty one opens the question by its id instead of by a
            // page address.
            if (url.isEmpty()) {
                Logger.log(TAG, CallerTag.get()+questions.get(position).getUrl());
                HelpCenterActivity.start(activity, questions.get(position).getId(), questions.get(position).getTitle());
            }  else {
                Intent intent = new Intent(activity, HelpCenterUrlActivity.class);
                // The opened activity reads these under the keys "url", "title" and "question_id".
                intent.putExtra("url", questions.get(position).getUrl());
                intent.putExtra("title", questions.get(position).getTitle());
                intent.putExtra("question_id", questions.get(position).getId());
                activity.startActivity(intent);
            }
        }
    }
}
