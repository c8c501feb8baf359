/*
 * Makes a four-character login code, stores it in the session and returns it drawn as an 80 by 32
 * PNG. processRequest picks the characters and saves them before any drawing. It paints a white
 * background and eight random lines, then draws the characters in darker random colours and writes
 * the image. Each request replaces the earlier code, so only the most recently generated code
 * remains in the session.
 */
package dordevio.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录验证码图片，验证码保存在session的"usercaptcha"中，由login核对。
 */
@WebServlet(name = "captcha", urlPatterns = {"/captcha"})
public class captcha extends HttpServlet {

    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    // One SecureRandom serves every request and picks both the characters and the colours.
    private static final Random RANDOM = new SecureRandom();

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        // getSession() creates a session when needed, so a first-time visitor also gets a place to
        // keep the code.
        request.getSession().setAttribute("usercaptcha", code.toString());

        BufferedImage image = new BufferedImage(80, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 32);
        for (int i = 0; i < 8; i++) {
            // Channels below 200 keep the lines visible on the white background.
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(80), RANDOM.nextInt(32), RANDOM.nextInt(80), RANDOM.nextInt(32));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            // Channels below 150 make the characters darker than most lines; x = 6 + i*18 puts
            // them at 6, 24, 42 and 60 on baseline 24, inside the 80-pixel width.
            g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
            g.drawString(String.valueOf(code.charAt(i)), 6 + i * 18, 24);
        }
        g.dispose();

        response.setContentType("image/png");
        // no-cache makes the browser fetch a new image, and with it a new code, on each reload.
        response.setHeader("Cache-Control", "no-cache");
        ImageIO.write(image, "png", response.getOutputStream());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
}
