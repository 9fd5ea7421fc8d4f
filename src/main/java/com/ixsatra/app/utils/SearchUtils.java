/*
 * Builds parenthesised SQL WHERE fragments with their positional arguments for LIKE searches.
 * SearchData collects SQL text and arguments in the same order, so each "?" appended is paired
 * with one addArgs value. Column names are concatenated into the SQL, while the search text goes
 * only into the arguments, wrapped in % on both sides for substring matching.
 */
package com.ixsatra.app.utils;

import java.util.ArrayList;
import java.util.List;

public class SearchUtils {

    public static class SearchData {
        private List<String> args = new ArrayList<String>();
        private StringBuilder sql = new StringBuilder();

        public void addArgs(String... newArgs) {
            for (String arg : newArgs) {
                args.add(arg);
            }
        }

        public void appendSql(String str) {
            sql.append(str);
        }

        public String getSql() {
            return sql.toString();
        }

        public String[] getArgs() {
            // Returns a new array on each call, in the order the arguments were added.
            return args.toArray(new String[]{});
        }
    }

    /**
     * For "bob" and {"name", "email"} this gives "(name LIKE ? OR email LIKE ?)" with args
     * ["%bob%", "%bob%"]. An empty tables array gives "()" with no args.
     */
    public static SearchData buildLikeClause(String searchText, String[] tables) {
        SearchData searchData = new SearchData();
        searchText = "%" + searchText + "%";
        searchData.appendSql("(");
        for (int i = 0; i < tables.length; i++) {
            if (i == 0) {
                searchData.appendSql(tables[i] + " LIKE ?");
            } else {
                searchData.appendSql(" OR " + tables[i] + " LIKE ?");
            }
            searchData.addArgs(searchText);
        }
        searchData.appendSql(")");
        return searchData;
    }

    /**
     * The last column is matched on Customer instead, keeping rows whose location_ref points at a
     * location of a matching customer. A single column takes the index-0 branch, so no subquery is
     * added.
     */
    public static SearchData buildLikeClauseWithLocation(String searchText, String... tables) {
        SearchData searchData = new SearchData();
        searchText = "%" + searchText + "%";
        searchData.appendSql("(");
        for (int i = 0; i < tables.length; i++) {
            if (i == 0) {
                searchData.appendSql(tables[i] + " LIKE ?");
            } else if (i == tables.length - 1) { //Customer
                searchData.appendSql(" OR location_ref IN " +
                        "(SELECT uuid FROM Location WHERE customer_ref IN " +
                        "(SELECT uuid FROM Customer WHERE " + tables[i] + " LIKE ?))");
            } else {
                searchData.appendSql(" OR " + tables[i] + " LIKE ?");
            }
            searchData.addArgs(searchText);
        }
        searchData.appendSql(")");
        return searchData;
    }

    /**
     * Wraps the OR group, then adds one AND per excluded uuid, used as given without % wrapping.
     * For "x", {"name"} and {"u1"} this gives "((name LIKE ?) AND uuid NOT LIKE ?)" with args
     * ["%x%", "u1"].
     */
    public static SearchData buildExcludeClause(String[] excludeList, String[] tables, String searchText) {
        SearchData filteredSearchData = new SearchData();
        searchText = "%" + searchText + "%";
        filteredSearchData.appendSql("((");
        for (int i = 0; i < tables.length; i++) {
            if (i == 0) {
                filteredSearchData.appendSql(tables[i] + " LIKE ?");
            } else {
                filteredSearchData.appendSql(" OR " + tables[i] + " LIKE ?");
            }
            filteredSearchData.addArgs(searchText);
        }
        filteredSearchData.appendSql(")");

        for (int i = 0; i < excludeList.length; i++) {
            filteredSearchData.appendSql(" AND uuid NOT LIKE ?");
            filteredSearchData.addArgs(excludeList[i]);
        }
        filteredSearchData.appendSql(")");
        return filteredSearchData;
    }

    /**
     * Every pattern is tested against tables[0] only and the tests are ANDed, with patterns used
     * as given. For {"a%", "b%"} on {"name"} this gives "(name NOT LIKE ? AND name NOT LIKE ?)".
     */
    public static SearchData buildNotLikeClause(String[] notLikeSearchTextList, String[] tables) {
        SearchData searchData = new SearchData();
        searchData.appendSql("(");
        for (int i = 0; i < notLikeSearchTextList.length; i++) {
            if (i == 0) {
                searchData.appendSql(tables[0] + " NOT LIKE ?");
            } else {
                searchData.appendSql(" AND " + tables[0] + " NOT LIKE ?");
            }
            searchData.addArgs(notLikeSearchTextList[i]);
        }
        searchData.appendSql(")");
        return searchData;
    }

}
