/*
 * Stand-in for the game's score server at scores.example, which can't be had here: a small HTTP
 * server on the JDK's com.sun.net.httpserver that keeps its players in memory. It answers the
 * register (a=), result (b=) and position download (c=) requests of GameCanvas, which reaches it
 * as its HTTP proxy. Start: java stubs/server/scores/ScoreServer.java PORT
 */
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScoreServer
{
    /** A registered player and the latest result it sent; score is -1 until the first result. */
    static class Player
    {
        String nick;
        int number;
        int score = -1;
        String[] result;
        String[] pet;
    }

    final List<Player> players = new ArrayList<Player>();

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException
    {
        final ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/glum/", exchange -> scores.answer(exchange));
        server.start();
        return server;
    }

    void answer(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String text;
        synchronized (this)
        {
            if (query == null || query.length() < 2 || query.charAt(1) != '=')
            {
                text = "!|Chybny pozadavek";
            }
            else if (path.endsWith("/glumogochi.php") && query.charAt(0) == 'a')
            {
                text = register(query.substring(2).split(",", -1));
            }
            else if (path.endsWith("/glumogochi.php") && query.charAt(0) == 'b')
            {
                text = result(query.substring(2).split(",", -1));
            }
            else if (path.endsWith("/glumdownload.php") && query.charAt(0) == 'c')
            {
                text = download(query.substring(2).split(",", -1));
            }
            else
            {
                text = "!|Chybny pozadavek";
            }
        }
        byte[] body = text.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** a=NICK,COUNTRY,PLATFORM,VERSION: the new player's number. */
    String register(String[] fields)
    {
        String nick = fields.length == 4 ? decode(fields[0]) : null;
        if (nick == null || nick.trim().length() < 3 || nick.length() > 10)
        {
            return "!|Chybna registrace";
        }
        if (find(nick) != null)
        {
            return "~|Prezdivka " + nick + " uz je obsazena, zvolte jinou.";
        }
        Player player = new Player();
        player.nick = nick;
        player.number = players.size() + 1;
        players.add(player);
        return String.valueOf(player.number);
    }

    /**
     * b=NUMBER,COUNTRY,GAMES,SECONDS,STAGE;S0;S1;S2;S3;FISH;RABBITS;NOW,PLAYSECONDS,PLATFORM,VERSION:
     * keeps the result, whose score is SECONDS, and answers the rank and the best five.
     */
    String result(String[] fields)
    {
        Player player = fields.length == 8 ? find(parse(fields[0])) : null;
        String[] pet = fields.length == 8 ? fields[4].split(";") : null;
        if (player == null || pet.length != 8 || parse(fields[3]) < 0)
        {
            return "!|Neznamy hrac nebo chybny vysledek";
        }
        player.score = parse(fields[3]);
        player.result = fields;
        player.pet = pet;

        List<Player> best = new ArrayList<Player>();
        for (Player other : players)
        {
            int at = 0;
            while (other.score >= 0 && at < best.size() && best.get(at).score >= other.score)
            {
                at++;
            }
            if (other.score >= 0)
            {
                best.add(at, other);
            }
        }
        StringBuffer text = new StringBuffer("OK|");
        text.append(best.indexOf(player) + 1).append('|').append(player.score).append('|');
        for (int i = 0; i < 5; i++)
        {
            if (i < best.size())
            {
                text.append(best.get(i).nick).append('|').append(best.get(i).score).append('|');
            }
            else
            {
                text.append("||");
            }
        }
        return text.append("Hracu: ").append(best.size()).append('|').toString();
    }

    /** c=NUMBER,COUNTRY: the player's position, 75 bytes of two characters each. */
    String download(String[] fields)
    {
        Player player = find(parse(fields[0]));
        if (player == null || player.pet == null)
        {
            return "~|Pozice na serveru neni";
        }
        long now = Long.parseLong(player.pet[7]);
        byte[] record = new byte[75];
        int pos = 0;
        record[pos++] = -45;
        pos = put(record, pos + 3, -1, 1);
        pos = put(record, pos, player.number, 4);
        pos = put(record, pos, parse(player.result[5]), 4);
        pos = put(record, pos, parse(player.result[2]), 4);
        pos = put(record, pos, (now - parse(player.result[3])) * 1000L, 8);
        pos = put(record, pos, -1L, 8);
        record[pos++] = (byte) parse(player.pet[6]);
        record[pos++] = (byte) parse(player.pet[5]);
        for (int i = 0; i < 5; i++)
        {
            record[pos++] = (byte) parse(player.pet[i]);
        }
        pos = put(record, pos + 2, 5, 1);
        pos = put(record, pos, -2, 1);
        pos = put(record, pos, now * 1000L, 8);
        pos = put(record, pos, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 1);
        pos += 8;
        for (int i = 0; i < player.nick.length(); i++)
        {
            record[61 + i] = (byte) player.nick.charAt(i);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < record.length; i++)
        {
            text.append((char) ('0' + (record[i] >> 4 & 0xf))).append((char) ('0' + (record[i] & 0xf)));
        }
        return text.toString();
    }

    /** Writes the value's low bytes, least significant first, and returns the next position. */
    static int put(byte[] record, int pos, long value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            record[pos++] = (byte) (value >> 8 * i);
        }
        return pos;
    }

    static int parse(String number)
    {
        try
        {
            return Integer.parseInt(number);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    Player find(Object key)
    {
        for (Player player : players)
        {
            if (player.nick.equals(key) || key.equals(player.number))
            {
                return player;
            }
        }
        return null;
    }

    /** Undoes GameCanvas.urlEncode: capitals and digits stand as they are, other characters as two letters a-p. */
    static String decode(String text)
    {
        StringBuffer nick = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c >= 'a' && c <= 'p' && i + 1 < text.length())
            {
                nick.append((char) ((c - 'a') << 4 | text.charAt(++i) - 'a'));
            }
            else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                nick.append(c);
            }
            else
            {
                return null;
            }
        }
        return nick.toString();
    }
}
