/*
 * Talks over HTTP to a score server. It logs in once with a form POST and keeps that
 * DefaultHttpClient, with its cookies, as the session for later requests. getData asks for one
 * page at a time and parseData reads the XML reply, adds its entries to scores and records the
 * user's own entry. getPicture downloads and caches each entry's bitmap, and postScore uploads a
 * JPEG and reads the reply as a page. Errors do not go back to the caller: they go to the handler
 * as ERROR_DIALOG messages, and reset clears the paging so it starts again from page 0.
 */
package ru.valnovo.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.valnovo.view.HighscoreActivity;

public class ScoreHolder {
	/**
	 * Receives every error message that showErrorDialog builds.
	 */
	private final Handler handler;
	
	private final String gameName;
	private final String password;
	/**
	 * Null means not logged in; authenticate creates it, and closeConnection sets it back to null.
	 */
	private DefaultHttpClient httpclient = null;
	/**
	 * Grows with each parsed page, and only reset empties it.
	 */
	private final ArrayList<Score> scores;
	/**
	 * Set once from the first reply that has an entry with id above -1; reset leaves it.
	 */
	private Score user;
	
	/**
	 * page is the index of the next page to request; pages is the server's page count, with 0
	 * meaning not yet known.
	 */
	private int page, lines, pages;
	private final ConnectivityManager connManager;
	// The score server as host or host:port, from the system property scores.server.
	private final String host;
	/**
	 * -1 when the server string has no colon, which leaves the port out of the URIs built below.
	 */
	private final int port;
	
	/**
	 * One row of the table; bitmap stays null until getPicture fetches it.
	 */
	public static class Score implements Parcelable {
		public int position;
		public String name, score, picture;
		public Bitmap bitmap = null;
		
		public static final Creator<Score> CREATOR = new Creator<ScoreHolder.Score>() {
			
			@Override
			public Score[] newArray(int size) {
				return new Score[size];
			}
			
			@Override
			public Score createFromParcel(Parcel source) {
				// Reads in the same order writeToParcel writes: int, three strings, bitmap; the
				// two must change together.
				Score s = new Score();
				s.position = source.readInt();
				s.name     = source.readString();
				s.score    = source.readString();
				s.picture  = source.readString();
				s.bitmap   = source.readParcelable(Bitmap.class.getClassLoader());
				return s;
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(position);
			dest.writeString(name);
			dest.writeString(score);
			dest.writeString(picture);
			dest.writeParcelable(bitmap, flags);
		}
	}
	
	public ScoreHolder(Handler handler, String gameName, String password, ConnectivityManager connManager) {
		this.handler = handler;
		this.gameName = gameName;
		this.password = password;
		this.connManager = connManager;
		lines  = 10;
		scores = new ArrayList<Score>(lines);
		page = 0;
		pages = 0;
		user = null;
		String server = System.getProperty("scores.server", "scores.example");
		// Splits at the last colon: "h:8080" gives host "h" and port 8080. A port that is not a
		// number throws NumberFormatException from this constructor.
		int colon = server.lastIndexOf(':');
		host = colon < 0 ? server : server.substring(0, colon);
		port = colon < 0 ? -1 : Integer.parseInt(server.substring(colon + 1));
	}
	
	/**
	 * Returns true at once when a session exists; otherwise it posts the login and keeps the
	 * client only on status 200.
	 */
	private synchronized boolean authenticate() {
		// Checked even when a session exists, so with no network every caller fails here.
		if (! checkConnection()) {
			showErrorDialog("There is no active internet connection.");
			return false;
		} else if (httpclient != null) {
			return true;
		} else  {
			httpclient = new DefaultHttpClient();
			try {
				URI uri = URIUtils.createURI("http", host, port, 
						"/AgesGamesServer/j_spring_security_check", null, null);
				HttpPost post = new HttpPost(uri);
				// The login goes as a form in the body, so the password is kept out of the URL.
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("j_username", gameName));
				form.add(new BasicNameValuePair("j_password", password));
				post.setEntity(new UrlEncodedFormEntity(form));
				HttpResponse response = httpclient.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				String reasonPhrase = response.getStatusLine().getReasonPhrase();
				// An unread body keeps the client's one connection busy for the next request.
				EntityUtils.consume(response.getEntity());
				// Any other status, redirects included, counts as a failed login.
				if (statusCode == 200) {
					return true;
				} else {
					showErrorDialog("Error " + statusCode + ": " + reasonPhrase);
				}
			} catch (URISyntaxException e) {
				showErrorDialog(e.getMessage());
			} catch (ClientProtocolException e) {
				showErrorDialog(e.getMessage());
			} catch (IOException e) {
				showErrorDialog(e.getMessage());
			} 
			// Reached after a bad status or any exception, so the next call tries a fresh login.
			httpclient = null;
			return false;
		}
	}
	
	private boolean checkConnection() {
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();
		// With no active network the answer is false.
		return nInfo != null ? nInfo.isConnected() : false;
	}
	
	public void closeConnection() {
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}
	
	public synchronized boolean getData(String userName) {
		// Once the count is known and every page has been read, it returns false without a
		// request: with pages 3, page 3 stops here.
		if ((pages > 0) && (page >= pages)) {
			return false;
		} else if (httpclient == null) {
			if (! authenticate())
				return false;
		}
		
		try {
			URI uri = URIUtils.createURI("http", host, port, 
					"/AgesGamesServer/service/showScore.htm", 
					"username="+URLEncoder.encode(userName) + "&page=" + page, null);
			HttpGet httpget = new HttpGet(uri);
			// page advances only when the reply parsed, so a failed page is asked for again next
			// time.
			if (parseData(httpclient.execute(httpget), userName)) {
				page++;
				return true;
			}
		} catch (URISyntaxException e) {
			showErrorDialog(e.getMessage());
		} catch (ClientProtocolException e) {
			showErrorDialog(e.getMessage());
		} catch (IOException e) {
			showErrorDialog(e.getMessage());
		}
		return false;
	}
	
	public Score getItem(int p) {
		return scores.get(p);
	}
	
	public synchronized Bitmap getPicture(int p) {
		Bitmap b;
		// A cached bitmap is returned without any request.
		if (scores.get(p).bitmap != null) {
			b = scores.get(p).bitmap;
		} else {
			b = null;
			if (httpclient == null) {
				if (! authenticate())
					return null;
			}
			try {
				URI uri = URIUtils.createURI("http", host, port, 
						"/AgesGamesServer/service/getImage.htm", 
						"filename="+scores.get(p).picture, null);
				HttpGet httpget = new HttpGet(uri);
				HttpResponse response = httpclient.execute(httpget);
				int statusCode = response.getStatusLine().getStatusCode();
				String reasonPhrase = response.getStatusLine().getReasonPhrase();
				if (statusCode != 200) {
					EntityUtils.consume(response.getEntity());
					showErrorDialog("Error " + statusCode + ": " + reasonPhrase);
					return null;
				} else {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
					    InputStream is = entity.getContent();
					    // Copies the body in 128-byte chunks into memory, then decodes it all at
					    // once.
					    byte[] tmp = new byte[128];
					    int l;
					    ByteArrayOutputStream os = new ByteArrayOutputStream();
					    while ((l = is.read(tmp)) != -1) {
					    	os.write(tmp, 0, l);
					    }
					    os.flush();
					    // decodeByteArray gives null for bytes it cannot decode.
					    b = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
					}
				}
				} catch (ClientProtocolException e) {
					showErrorDialog(e.getMessage());
				} catch (IOException e) {
					showErrorDialog(e.getMessage());
				} catch (URISyntaxException e) {
					showErrorDialog(e.getMessage());
				}
			// A null result is stored too, but null still means not cached, so that entry is
			// fetched again on the next call.
			scores.get(p).bitmap = b;
		}
		return b;
	}
	
	public int getSize() {
		return scores.size();
	}
	
	public Score getUser() {
		return user;
	}
		
	private boolean parseData(HttpResponse response, String userName) {
		try {
			Score s;
			HttpEntity entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
			String reasonPhrase = response.getStatusLine().getReasonPhrase();
			// The body of an error reply is read to the end, which frees the connection.
			if (statusCode != 200) {
				EntityUtils.consume(entity);
				showErrorDialog("Error " + statusCode + ": " + reasonPhrase);
				return false;
			} else if (entity != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = factory.newDocumentBuilder();
			    Document doc = docBuilder.parse(entity.getContent());
			    Element root = doc.getDocumentElement();
			    
			    // parseInt throws NumberFormatException, which none of these catches handle, if
			    // the attribute is absent or not a number.
			    int pagesCount = Integer.parseInt(root.getAttribute("pagesCount"));
			    // page count changed on the server: reload from the start. The reload counts its
			    // page, and the caller counts it again, so one count is taken back.
			    if ((pages != 0) && (pagesCount != pages)) {
			    	reset();
			    	if (! getData(userName))
			    		return false;
			    	// getData ran inside this call, which is allowed because the lock is already
			    	// held.
			    	page--;
			    	return true;
			    }
			    pages = pagesCount;
			    
			    if (user == null) {
				    NodeList nodes = root.getElementsByTagName("User");
				    // Takes the last User element in document order anywhere under the root, Page
				    // elements included.
				    Element userElement = (Element) nodes.item(nodes.getLength() - 1);
				    
				    int id = Integer.parseInt(userElement.getAttribute("id"));
				    // An id of -1 or below means the server sent no entry for this user.
				    if (id > -1) {
					    user = new Score();
				        user.position = id;
				        user.score = userElement.getAttribute("scores");
				        user.name = userElement.getAttribute("username");
				        user.picture = userElement.getAttribute("image");
				    }
			    }
			    
			    NodeList nl = root.getElementsByTagName("Page");
			    // Only the first Page element is read.
			    Element pageElement = (Element) nl.item(0);			    
			    nl = pageElement.getElementsByTagName("User");
			    int pageSize = nl.getLength();
			    for(int i = 0; i < pageSize; i++) {
			    	Element u = (Element) nl.item(i);
			    	s = new Score();
			        s.position = Integer.parseInt(u.getAttribute("id"));
			        s.score = u.getAttribute("scores");
			        s.name = u.getAttribute("username");
			        s.picture = u.getAttribute("image");
			        scores.add(s);
			    }
			}
			// Also true when the reply has no body; then nothing is added.
			return true;
		} catch (IOException e) {
			showErrorDialog(e.getMessage());
		} catch (ParserConfigurationException e) {
			showErrorDialog(e.getMessage());
		} catch (FactoryConfigurationError e) {
			showErrorDialog(e.getMessage());
		} catch (SAXException e) {
			showErrorDialog(e.getMessage());
		}
		return false;
	}
	
	public synchronized boolean postScore(String username, String viewName, int score, File image) {
		// Unlike getData, this also runs the connection check when a session already exists.
		if (! authenticate()) {
			return false;
		} else {
			try {
				URI uri = URIUtils.createURI("http", host, port, 
						"/AgesGamesServer/service/postScore.htm", 
						"username="+URLEncoder.encode(username) + "&viewName=" + URLEncoder.encode(viewName) + "&score=" + score, null);
				HttpPost post = new HttpPost(uri);
				FileEntity entity = new FileEntity(image, "image/jpeg");
				post.setEntity(entity);
				// The reply is read as a page, so its entries join scores and page advances, as in
				// getData.
				if (parseData(httpclient.execute(post), username)) {
					page++;
					return true;
				}
			} catch (URISyntaxException e) {
				showErrorDialog(e.getMessage());
			} catch (ClientProtocolException e) {
				showErrorDialog(e.getMessage());
			} catch (IOException e) {
				showErrorDialog(e.getMessage());
			}
			return false;
		}
	}
	
	public void reset() {
		scores.clear();
		page = 0;
		// With pages back at 0, the next reply's page count is taken without a reload.
		pages = 0;
	}
	
	public void setLines(int l) {
		lines = l;
	}
	
	private void showErrorDialog(String s) {
		// Sent through the handler, so whatever shows the message runs on the handler's thread;
		// the text is under the key error_message.
		Message m = handler.obtainMessage();
        m.what = HighscoreActivity.ERROR_DIALOG;
        Bundle b = new Bundle();
        b.putString("error_message", s);          
        m.setData(b);
        handler.sendMessage(m);
	}
}
