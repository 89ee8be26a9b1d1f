/*
 * Drives the ask-the-experts screens under Robolectric through AppDriver, waiting on the shown
 * texts that the server's replies produce. The first test walks from the home feed to the question
 * list, then to the recommended experts and one expert's details. Voice playback is watched
 * through ShadowMediaPlayer: a create listener collects every player's shadow, and media info
 * registered for the recording's URL gives that source an 8000 ms length. The second test starts
 * the details screen directly with a content string that has no experience line.
 */
package cn.valrara.tangbang.feed;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.activity.ExpertGroupActivity;
import cn.valrara.tangbang.activity.ExpertInfoDetailsActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ask the experts — the question list with its voice questions, the recommended experts and one's details. */
@RunWith(RobolectricTestRunner.class)
public class ExpertTest {

    @Test
    public void askTheExperts() {
        // The feed's label is matched exactly as shown, with its two trailing spaces.
        MainActivity main = AppDriver.logIn("13800000002", "123456");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("问专家  "));
        AppDriver.click(main, "问专家  ");
        ExpertActivity expert = AppDriver.follow(main, ExpertActivity.class);
        // The home feed opens the expert screen with the extra data set to "1".
        assertEquals("1", expert.getIntent().getStringExtra("data"));
        AppDriver.idleUntil(() -> AppDriver.texts(expert).contains("空腹血糖偏高可先查夜间血糖，排除黎明现象后再调整用药。"));

        // a voice question plays its recording and counts its seconds down
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every MediaPlayer created from here on is recorded, so the last one in the list is the
        // one the tap started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The source must equal the one the app sets on its player, built from the api.server
        // property and the recording's path, or the registered length of 8000 ms and 0 ms
        // preparation delay does not apply.
        DataSource voice = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(System.getProperty("api.server") + "/im/voice/20101.amr"));
        ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The label 8” is the question's length in seconds; one idle second later the countdown
        // shows 7”, which is 8 minus 1.
        AppDriver.click(expert, "8”");
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.texts(expert).contains("7”"));
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals(voice, playing.getDataSource());
        assertTrue(playing.isReallyPlaying());
        // its row, bound again to the other voice question while it plays, shows that question's seconds
        RecyclerView questions = (RecyclerView) expert.findViewById(R.id.my_list);
        // Finds the row that is counting down (7”) and the row of the other voice question (5”).
        RecyclerView.ViewHolder row = null, other = null;
        for (int i = 0; i < questions.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = questions.getChildViewHolder(questions.getChildAt(i));
            TextView seconds = (TextView) holder.itemView.findViewById(R.id.voice_length_text);
            if (seconds != null && seconds.getText().toString().equals("7”")) row = holder;
            if (seconds != null && seconds.getText().toString().equals("5”")) other = holder;
        }
        // Rebinding the playing row to the other question's position acts as recycling would; a
        // second later the row must show that question's 5”, not 6”, which is the count the
        // playback would have reached from 7”.
        questions.getAdapter().onBindViewHolder(row, other.getAdapterPosition());
        AppDriver.idleFor(1000);
        assertEquals("5”", ((TextView) row.itemView.findViewById(R.id.voice_length_text)).getText().toString());

        // a question further down opens as an expert question
        AppDriver.idleUntil(() -> SearchTest.scrollToEnd(expert).contains("餐后血糖总在十以上，应该先调饮食还是加药？"));
        AppDriver.click(expert, "餐后血糖总在十以上，应该先调饮食还是加药？");
        // A question reached by scrolling opens its detail screen with the extra ask set to true.
        assertTrue(shadowOf(expert).getNextStartedActivity().getBooleanExtra("ask", false));

        // the recommended experts: the first is shown, a tap on another shows him, and his details open
        shadowOf(expert).clickMenuItem(R.id.action_right);
        ExpertGroupActivity group = AppDriver.follow(expert, ExpertGroupActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(group).contains("陈丽"));
        // The header shows the first recommended expert, 王建华, until another is tapped.
        assertEquals("王建华", ((TextView) group.findViewById(R.id.tv_nick_name)).getText().toString());
        assertEquals("医院：北京协和医院", ((TextView) group.findViewById(R.id.expert_content_2)).getText().toString());
        AppDriver.click(group, "陈丽");
        assertEquals("陈丽", ((TextView) group.findViewById(R.id.tv_nick_name)).getText().toString());
        AppDriver.click(group, "详细介绍");
        ExpertInfoDetailsActivity details = AppDriver.follow(group, ExpertInfoDetailsActivity.class);
        assertTrue(AppDriver.texts(details).contains("科室：临床营养科"));
        assertTrue(AppDriver.texts(details).contains("擅长及经历：糖尿病饮食与体重管理，主持多项营养干预研究。"));
    }

    @Test
    public void detailsOfAnExpertWithoutExperience() {
        // The content has one field per line and no 擅长及经历 line; the test checks that the other
        // lines still show.
        String content = "职称：主任医师\n科室：内分泌科\n医院：北京协和医院";
        ExpertInfoDetailsActivity details = AppDriver.start(ExpertInfoDetailsActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), ExpertInfoDetailsActivity.class)
                        .putExtra("name", "王建华").putExtra("content", content));
        assertTrue(AppDriver.texts(details).contains("科室：内分泌科"));
        assertTrue(AppDriver.texts(details).contains("医院：北京协和医院"));
    }
}
