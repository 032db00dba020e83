/*
 * Parses a response carrying an article, its praises, a total count and its comments, then sorts
 * the comments newest first. buildArticle copies the praises, count and comments onto the parsed
 * Article and returns it. Those values replace whatever Article.parse had put there.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DisplayUtils;

public class ArticleResponse
{

    public Article article;
    public ArrayList praises;
    public int totalCount;
    public ArrayList comments;
    private String tag = app.model.ArticleResponse.class.getSimpleName();

    public ArticleResponse(Map map)
    {
        parse(map);
    }

    /**
     * Requires that parse found an "article" map; otherwise article is null and the first
     * assignment throws NullPointerException.
     */
    public Article buildArticle()
    {
        article.praises = praises;
        article.totalCount = totalCount;
        article.comments = comments;
        return article;
    }

    public void parse(Map map)
    {
        // A present "article" value must be a Map.
        Object obj = map.get("article");
        if(obj != null)
        {
            Map map1 = (Map)obj;
            article = new Article(map1);
        }
        Object obj1 = map.get("praises");
        if(obj1 != null)
        {
            // Only an ArrayList value is turned into UserProfile objects, and the praises list is
            // created on the first element.
            if(obj1 instanceof ArrayList)
            {
                Iterator iterator = ((ArrayList)obj1).iterator();
                do
                {
                    // The loop ends when the iterator is exhausted, and each element is cast to
                    // Map.
                    if(!iterator.hasNext())
                        break;
                    Map map2 = (Map)iterator.next();
                    UserProfile profile = new UserProfile(map2);
                    if(praises == null)
                        praises = new ArrayList();
                    praises.add(profile);
                } while(true);
            } else
            if(obj1 instanceof String)
            {
                String s = (String)obj1;
            }
        }
        totalCount = DisplayUtils.getInteger(map, "totalcount").intValue();
        Object obj2 = map.get("comments");
        if(obj2 != null)
        {
            // Comments may arrive as a single Map, giving a one-element list, or as an ArrayList
            // of Maps; any other type leaves comments null.
            if(obj2 instanceof Map)
            {
                Map map3 = (Map)obj2;
                if(comments == null)
                    comments = new ArrayList();
                comments.add(new Comment(map3));
            } else
            if(obj2 instanceof ArrayList)
            {
                Iterator iterator1 = ((ArrayList)obj2).iterator();
                while(iterator1.hasNext()) 
                {
                    Map map4 = (Map)iterator1.next();
                    if(comments == null)
                        comments = new ArrayList();
                    comments.add(new Comment(map4));
                }
            }
        }
        // CommentTimeComparator puts larger time values first, so the list ends up newest first;
        // the sort is skipped when no comments were parsed.
        Comment.CommentTimeComparator commenttimecomparator = new Comment.CommentTimeComparator();
        if(comments != null)
            Collections.sort(comments, commenttimecomparator);
    }
}
