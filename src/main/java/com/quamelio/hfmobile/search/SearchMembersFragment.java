/*
 * Fills a two-line list with members parsed from the member list page held in HFBrowser.html. Name
 * and uid come from each row's profile link, and posts and reputation from its second and third
 * cells. The adapter is built on the members list itself, so listMembers only adds to that list
 * and notifies. Scrolling to the end asks SearchMembersActivity for the page behind next, and the
 * next listMembers call replaces the placeholder row with that page's members. Tapping a member
 * opens ProfileActivity for its uid.
 */
package com.quamelio.hfmobile.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.userprofile.ProfileActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of the member list page in HFBrowser.html. A last row of uid -1 ("Loading…")
 * stands for the next page, which is asked for when that row comes into view.
 */
public class SearchMembersFragment extends Fragment {
    /**
     * Backs the adapter directly; the last entry is a uid -1 placeholder while a next page exists.
     */
    private List<Member> members = new ArrayList<>();
    private ArrayAdapter<Member> adapter;
    /**
     * Href of the next page, or null on the last page, which also turns off paging.
     */
    private String next;
    private boolean loading;

    static class Member {
        int uid;
        String name, posts, reputation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.getView fills text1 from the Member's toString, but both lines are overwritten
        // below.
        adapter = new ArrayAdapter<Member>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Member m = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(m.uid == -1 ? "Loading…" : m.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(m.uid == -1 ? "" :
                        "Posts: " + m.posts + "   Reputation: " + m.reputation);
                return view;
            }
        };
        // Parsed in onCreate, before any view exists, so HFBrowser.html must already hold the
        // member list page.
        listMembers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_search_members, container, false);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Member m = members.get(position);
                if (m.uid != -1) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    i.putExtra("USER_ID", m.uid);
                    i.putExtra("ACTION", "");
                    startActivity(i);
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The loading row is in view: the next page is asked for once.
                if (next != null && !loading && visible > 0 && first + visible >= total) {
                    loading = true;
                    ((SearchMembersActivity) getActivity()).nextPage(next);
                }
            }
        });
        return list;
    }

    /**
     * Drops the loading row, then appends the members of the page now in HFBrowser.html.
     */
    public void listMembers() {
        // Removing the placeholder first keeps it from ending up between two pages of members.
        if (!members.isEmpty() && members.get(members.size() - 1).uid == -1) {
            members.remove(members.size() - 1);
        }

        Document doc = Jsoup.parse(HFBrowser.html);
        // The last .tborder table on the page is taken as the member table.
        Element table = doc.select(".tborder").last();
        if (table != null) {
            for (Element row : table.select("tr")) {
                Elements cells = row.select("td");
                Element link = row.select("a[href*=\"action=profile\"]").first();
                // Rows without a profile link or with fewer than three cells, such as header rows,
                // are skipped.
                if (link != null && cells.size() >= 3) {
                    Member m = new Member();
                    // For "member.php?action=profile&uid=42", the part after uid= gives 42;
                    // parseInt throws if anything follows the number.
                    m.uid = Integer.parseInt(link.attr("href").split("uid=")[1]);
                    m.name = link.text();
                    m.posts = cells.get(1).text();
                    m.reputation = cells.get(2).text();
                    members.add(m);
                }
            }
        }

        Element nextLink = doc.select(".pagination_next").first();
        next = nextLink == null ? null : nextLink.attr("href");
        if (next != null) {
            Member loadingRow = new Member();
            loadingRow.uid = -1;
            members.add(loadingRow);
        }
        // Cleared only after the page is appended, so the scroll listener can request the next
        // one.
        loading = false;
        adapter.notifyDataSetChanged();
    }
}
